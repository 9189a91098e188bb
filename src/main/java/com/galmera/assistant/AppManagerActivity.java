package com.galmera.assistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
 * App manager: lists the apps stored in AppInfoDataSource. A tap opens DialogAppInfo, and a
 * package it returns under "uninstall" goes to the system uninstaller. The list is reloaded on the
 * "appInfoAddEvent" and "appInfoRemoveEvent" broadcasts from PackageChangeBroadcast.
 */
public class AppManagerActivity extends Activity {

	List<AppInfo> appInfoList = new ArrayList<AppInfo>();
	ListView appListview;
	AppListAdapter appListAdapter;
	BroadcastReceiver appInfoReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_manager);

		appListview = (ListView) findViewById(R.id.app_listview);
		appListAdapter = new AppListAdapter();
		appListview.setAdapter(appListAdapter);

		appListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				launchAppInfoDialog(appInfoList.get(position));
			}
		});

		loadAppInfoList();

		// Registered here and unregistered in onDestroy; the two must stay paired.
		IntentFilter filter = new IntentFilter();
		filter.addAction("appInfoAddEvent");
		filter.addAction("appInfoRemoveEvent");

		appInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loadAppInfoList();
			}
		};
		registerReceiver(appInfoReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(appInfoReceiver);
	}

	private void loadAppInfoList() {
		AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
		appInfoDataSource.open();
		appInfoList = appInfoDataSource.getAppInfoList();
		appInfoDataSource.close();

		appListAdapter.notifyDataSetChanged();
	}

	/**
	 * Opens DialogAppInfo with the same extras as DialogPanda.launchAppInfoDialog. Its result comes
	 * back to onActivityResult with request code 101.
	 */
	private void launchAppInfoDialog(AppInfo appInfo) {
		Intent intentApp = new Intent(this, DialogAppInfo.class);
		intentApp.putExtra("name", appInfo.getAppName());
		intentApp.putExtra("version", appInfo.getAppVersion());
		intentApp.putExtra("date", appInfo.getAppDate());
		intentApp.putExtra("size", appInfo.getAppSize());
		intentApp.putExtra("package", appInfo.getAppPackage());

		startActivityForResult(intentApp, 101);
	}

	/**
	 * Request code 101 is DialogAppInfo: a non-empty "uninstall" package starts the system
	 * uninstaller (request code 100). The list follows the removal through appInfoRemoveEvent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 101 && resultCode == RESULT_OK) {
			String uninstallingPackage = data.getStringExtra("uninstall");

			if (!uninstallingPackage.isEmpty()) {
				Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
				intent.setData(Uri.parse("package:" + uninstallingPackage));
				intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
				startActivityForResult(intent, 100);
			}
		}
	}

	/**
	 * One row per stored app: icon, name and version. Item ids are always 0.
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
			ViewHolderApp viewHolderApp;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row_app_manager, parent, false);
				viewHolderApp = new ViewHolderApp();
				viewHolderApp.ivIcon = (ImageView) convertView.findViewById(R.id.row_icon);
				viewHolderApp.tvName = (TextView) convertView.findViewById(R.id.row_name);
				viewHolderApp.tvVersion = (TextView) convertView.findViewById(R.id.row_version);
				convertView.setTag(viewHolderApp);
			} else {
				viewHolderApp = (ViewHolderApp) convertView.getTag();
			}

			AppInfo appInfo = appInfoList.get(position);
			viewHolderApp.ivIcon.setImageDrawable(Utility.getAppIcon(AppManagerActivity.this, appInfo.getAppPackage()));
			viewHolderApp.tvName.setText(appInfo.getAppName());
			viewHolderApp.tvVersion.setText(appInfo.getAppVersion());

			return convertView;
		}
	}

	static class ViewHolderApp {
		ImageView ivIcon;
		TextView tvName;
		TextView tvVersion;
	}

}
