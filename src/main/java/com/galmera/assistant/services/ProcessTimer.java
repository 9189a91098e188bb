/*
 * Pairs a process name with an int time, and its comparator orders timers by that time.
 */
package com.galmera.assistant.services;

import java.util.Comparator;

public class ProcessTimer {
	String processName;
	int processTime;
	ProcessTimer(String pname, int ptime){
		this.processName = pname;
		this.processTime = ptime;
	}
	
	public void setProcessName(String pname){
		this.processName = pname;
	}
	
	public void setProcessTime(int ptime){
		this.processTime = ptime;
	}
	
	public int getProcessTime(){
		return this.processTime;
	}
	
	public String getProcessName(){
		return this.processName;
	}
	
	// sorts by process time, longest first
	public static class TimerComparator implements Comparator<ProcessTimer> {
		  @Override
		  public int compare(ProcessTimer o1, ProcessTimer o2) {
		      // For times 30 and 10 the result is -20, so the timer with 30 sorts first.
		      return o2.getProcessTime() - o1.getProcessTime();
		  }
	}
}
