/*
 * Reads the stored apps from AppInfoDataSource once in onCreate, keeps only those that
 * Utility.isPackageLaunchable accepts, and shows them in a list. A tap hands the chosen package to
 * Utility.launchPackage. The list is not refreshed while the screen stays open.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * "More" apps from DialogPanda's recent row: lists the stored apps that can be launched, and a tap
 * launches one.
 */
public class AppManagerActivity3 extends Activity {

	/**
	 * Holds only the launchable apps. The adapter and the click listener both index this list by
	 * row position, so it must be filled before the adapter is set.
	 */
	List<AppInfo> appInfoList = new ArrayList<AppInfo>();
	ListView appListview;
	AppListAdapter appListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_manager3);

		// The source is opened and closed around a single read; close only drops this instance's
		// database reference.
		AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
		appInfoDataSource.open();
		List<AppInfo> storedAppList = appInfoDataSource.getAppInfoList();
		appInfoDataSource.close();

		// Apps that cannot be launched are skipped, so row positions refer to this filtered list,
		// not to storedAppList.
		for (AppInfo appInfo : storedAppList) {
			if (Utility.isPackageLaunchable(this, appInfo.getAppPackage()))
				appInfoList.add(appInfo);
		}

		appListview = (ListView) findViewById(R.id.app_listview);
		appListAdapter = new AppListAdapter();
		appListview.setAdapter(appListAdapter);

		appListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position maps straight into the filtered appInfoList, which is filled before
				// the listener runs.
				Utility.launchPackage(AppManagerActivity3.this, appInfoList.get(position).getAppPackage());
			}
		});
	}

	/**
	 * One row per launchable app: icon and name, in the framework's activity_list_item layout.
	 * Item ids are always 0.
	 */
	public class AppListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appInfoList.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return appInfoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already holds the framework layout. With no view holder, the icon and
			// text views are looked up again on every bind.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(android.R.layout.activity_list_item, parent, false);
			}

			AppInfo appInfo = appInfoList.get(position);
			ImageView iconImageview = (ImageView) convertView.findViewById(android.R.id.icon);
			TextView nameTextview = (TextView) convertView.findViewById(android.R.id.text1);
			iconImageview.setImageDrawable(Utility.getAppIcon(AppManagerActivity3.this, appInfo.getAppPackage()));
			nameTextview.setText(appInfo.getAppName());

			return convertView;
		}
	}

}
