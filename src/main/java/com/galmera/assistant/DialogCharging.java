/*
 * Shows battery level, voltage and temperature while the device charges, and closes itself once it
 * stops. A battery-changed receiver is registered in onResume and unregistered in onPause, so
 * updates arrive only while the screen is in the foreground. Each broadcast refreshes all three
 * texts.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.assistant.utils.Utility;

public class DialogCharging extends Activity {

	TextView batteryLevelTextview, batteryVoltageTextview, batteryTemperatureTextview;
	ImageView iconImageview;

	/**
	 * Ensures the panda animation is set up and started only on the first charging broadcast.
	 */
	boolean isAnimation = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_charging);
		
		batteryLevelTextview = (TextView)findViewById(R.id.batteryLevelTextview);
		batteryVoltageTextview = (TextView)findViewById(R.id.batteryVoltageTextview);
		batteryTemperatureTextview = (TextView)findViewById(R.id.batteryTemperatureTextview);
		iconImageview = (ImageView)findViewById(R.id.icon_imageview);
	}

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current state at
	 * once and the texts fill in without waiting for a change.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Raw level and scale are passed together so the shown percentage is derived from
			// both.
			int level = intent.getIntExtra("level", 0);
			int scale = intent.getIntExtra("scale", 0);

			int batteryTemperature = intent.getIntExtra("temperature", 0);
			int batteryVoltage = intent.getIntExtra("voltage", 0);

			String BatteryLevelText = String.format(
					getResources().getString(R.string.battery_level), 
					Utility.getBatteryPowerPercent(level, scale));
			batteryLevelTextview.setText(BatteryLevelText);

			String VoltageText = String.format(
					getResources().getString(R.string.battery_status_voltage), 
					Utility.getBatteryVoltage(batteryVoltage));
			batteryVoltageTextview.setText(VoltageText);

			String battery_status_temperature = String.format(
					getResources().getString(R.string.battery_status_temperature), 
					Utility.getBatteryTemperature(batteryTemperature, "C"));
			batteryTemperatureTextview.setText(battery_status_temperature);
			
			// Close once the battery is no longer charging
			int status = intent.getIntExtra("status", 0);
			// A missing status extra reads as 0, which is not BATTERY_STATUS_CHARGING, so the
			// screen closes.
			if (status != BatteryManager.BATTERY_STATUS_CHARGING)
				finish();
			else
			{
				if (isAnimation)
				{
					isAnimation = false;
					iconImageview.setBackgroundResource(R.drawable.panda_eating_normal);
					// The cast requires panda_eating_normal to be an animation drawable; the
					// background must be set first so getBackground returns it.
					AnimationDrawable ad = (AnimationDrawable)iconImageview.getBackground();
					ad.start();
				}
			}
		}
	};


	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(batteryInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}


	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws.
		unregisterReceiver(batteryInfoReceiver);
	}


}
