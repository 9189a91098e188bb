package com.galmera.assistant;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.Utility;

import java.util.List;

/**
 * Boost: shows the memory use, ends the background processes of the stored apps, shows the memory
 * use after, and broadcasts ActionMemoryUsage so the notification refreshes its percent.
 */
public class BoostManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_boost_manager);

		TextView memoryBeforeTextview = (TextView) findViewById(R.id.memory_before_textview);
		TextView memoryAfterTextview = (TextView) findViewById(R.id.memory_after_textview);

		// DialogPanda passes its gauge value, which is still "" within 500 ms of its resume; the
		// notification passes no extra at all. Either way the value is read now.
		String memoryUsagePercent = getIntent().getStringExtra("memoryUsagePercent");
		if (memoryUsagePercent == null || memoryUsagePercent.isEmpty())
			memoryUsagePercent = Utility.getMemoryUsagePercent(this);

		memoryBeforeTextview.setText(String.format(
				getResources().getString(R.string.boost_memory_before), memoryUsagePercent));

		AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
		appInfoDataSource.open();
		List<AppInfo> appInfoList = appInfoDataSource.getAppInfoList();
		appInfoDataSource.close();

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (AppInfo appInfo : appInfoList)
			activityManager.killBackgroundProcesses(appInfo.getAppPackage());

		memoryAfterTextview.setText(String.format(
				getResources().getString(R.string.boost_memory_after), Utility.getMemoryUsagePercent(this)));

		// NotificationBar refreshes its memory percent on this broadcast.
		Intent intent = new Intent("com.aircommands.pro.ActionMemoryUsage");
		sendBroadcast(intent);
	}

}
