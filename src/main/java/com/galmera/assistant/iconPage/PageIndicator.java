package com.galmera.assistant.iconPage;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	
	/**
	 * Bind the indicator with a ViewPager
	 * 
	 * @param view main ViewPager
	 */
	void setViewPager(ViewPager view);
	
	/**
	 * The same function of 'setViewPager', starting at the given position
	 * 
	 * @param view main ViewPager
	 * @param initialPosition item position
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * Set corresponding indicator item to focus
	 * 
	 * @param item
	 */
	void setCurrentItem(int item);

	/**
	 * Set page change listener
	 * 
	 * @param listener an object from Interface
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
	
	/**
	 * Notify the indicator that the pager data has changed so it can update its items
	 */
	void notifyDataSetChanged();

}
