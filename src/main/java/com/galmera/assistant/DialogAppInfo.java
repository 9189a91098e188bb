/*
 * Dialog-style screen showing one installed app's name, version, size, install date, package and
 * icon, read from the launching intent's extras. Its buttons either act directly (open the app,
 * open the system details screen, back the app up) or hand a choice back to the caller through an
 * "uninstall" result extra. That extra holds either the package to remove or an empty string. When
 * the size extra is missing or zero, the size is queried asynchronously, and the observer later
 * replaces the size text on the UI thread.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmera.assistant.utils.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DialogAppInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_app_info);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Intent intent = getIntent();

		final String appName = intent.getStringExtra("name");
		final String appPackage = intent.getStringExtra("package");
		final String appVersion = intent.getStringExtra("version");
		// Missing size and date extras default to 0; a size of 0 triggers the live size query at
		// the end of onCreate.
		final long appSize = intent.getLongExtra("size", 0);
		final long appDate = intent.getLongExtra("date", 0);

		// appIcon 
		try {
			Drawable appIcon = getPackageManager().getApplicationIcon(appPackage);
			ImageView appIconImageView = (ImageView)findViewById(R.id.app_icon_imageView);
			appIconImageView.setImageDrawable(appIcon);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		String appDateStr = Utility.formatDate(DialogAppInfo.this, appDate);
		// Formatted from the extra first, so the size text shows this value until the observer
		// overwrites it.
		String appSizeStr = Utility.formatSize(appSize);

		TextView appNameTextView = (TextView)findViewById(R.id.app_name_textView);
		TextView appVersionTextView = (TextView)findViewById(R.id.app_version_textView);
		TextView appDateTextView = (TextView)findViewById(R.id.app_date_textView);
		TextView appSizeTextView = (TextView)findViewById(R.id.app_size_textView);
		TextView appPackageTextView = (TextView)findViewById(R.id.app_package_textView);

		appNameTextView.setText(appName);
		appVersionTextView.setText(appVersion);
		appSizeTextView.setText(appSizeStr);
		appDateTextView.setText(appDateStr);
		appPackageTextView.setText(appPackage);

		Button openButton = (Button)findViewById(R.id.open_button);
		openButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.launchPackage(DialogAppInfo.this, appPackage);
				finish();
			}
		});

		Button uninstallButton = (Button)findViewById(R.id.uninstall_button);
		uninstallButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("uninstall", appPackage);
				// The caller receives the package name and performs the uninstall itself; this
				// screen removes nothing.
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		Button backupButton = (Button)findViewById(R.id.backup_button);
		backupButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				List<String> packages = new ArrayList<String>();
				packages.add(appPackage);
				Utility.backupApk(DialogAppInfo.this, packages);

				Intent returnIntent = new Intent();
				// An empty package tells the caller there is nothing to uninstall.
				returnIntent.putExtra("uninstall", "");
				setResult(RESULT_OK, returnIntent);
				finish();

				// finish() only schedules the close, so this code still runs and opens the backup
				// summary screen afterwards.
				String appPackages = "";
				// Joins packages with a trailing separator, so a single "com.a" becomes "com.a;".
				for (String appPackage : packages)
					appPackages += appPackage + ";";

				Intent intent2 = new Intent(DialogAppInfo.this, DialogBackupInfo.class);
				intent2.putExtra("packages", appPackages);
				startActivity(intent2);
			}
		});

		Button appInfoButton = (Button)findViewById(R.id.app_info_button);
		appInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.showInstalledAppDetails(DialogAppInfo.this, appPackage);

				Intent returnIntent = new Intent();
				returnIntent.putExtra("uninstall", "");
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		if (appSize == 0)
		{
			getAppSize(getPackageManager(), appPackage);
		}
	}

	// Queries the package size through the hidden getPackageSizeInfo API
	private void getAppSize(PackageManager pm, String packname) {

		int sdkVersion = Build.VERSION.SDK_INT;

		try {
			// Above API level 16 the hidden method also takes a user id, obtained reflectively
			// from UserHandle.myUserId.
			if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN)
			{
				Method method =
						UserHandle.class.getDeclaredMethod("myUserId");
				int userID = (Integer) method.invoke(pm);
				Method getPackageSizeInfo =
						pm.getClass().getMethod("getPackageSizeInfo",
								String.class, int.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, packname, userID, new PkgSizeObserver());
			}
			else
			{
				Method getPackageSizeInfo =
						pm.getClass().getMethod("getPackageSizeInfo",
								String.class, IPackageStatsObserver.class);
				getPackageSizeInfo.invoke(pm, packname, new PkgSizeObserver());
			}
		} catch (Exception e) {
			// Any failure, including the hidden method being absent on the running platform, is
			// logged and swallowed, leaving the size text from the extra.
			Log.e("###", "NoSuchMethodException");
			e.printStackTrace();
		}

	}

	/**
	 * Receives the asynchronous result of getPackageSizeInfo; each query gets a new instance.
	 */
	public class PkgSizeObserver extends IPackageStatsObserver.Stub {
		/***
		 * Shows the sum of cache, data and code size
		 * @param pStats package size info
		 * @param succeeded whether the query succeeded
		 */
		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
				throws RemoteException {

			long cachesize = pStats.cacheSize; 
			long datasize = pStats.dataSize; 
			long codesize = pStats.codeSize;	  

			// Example: 1,000 cache, 2,000 data and 5,000 code bytes give a total of 8,000 bytes.
			final long totalsize = cachesize + datasize + codesize;
			// The observer is called on a binder thread; the view is set on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView appSizeTextView = (TextView)findViewById(R.id.app_size_textView);
					appSizeTextView.setText(Utility.formatSize(totalsize));
				}
			});
		}

	}

}
