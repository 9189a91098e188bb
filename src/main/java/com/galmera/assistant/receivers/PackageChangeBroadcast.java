/*
 * Keeps the app's record of installed packages in step with install and removal broadcasts across
 * three stores: the semicolon-terminated lists "recentPackages" and "newPackages" in the default
 * shared preferences, the notification package set kept through Utility, and the AppInfo and
 * RemovedAppInfo rows of AppInfoDataSource. Each data source use opens a fresh instance, does its
 * work, then closes it. An install ends with an "appInfoAddEvent" broadcast when the package has
 * no stored row. A removal that is not part of a replace ends with "appInfoRemoveEvent". Both
 * carry the package name in the "package" extra.
 */
package com.galmera.assistant.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.RemovedAppInfo;
import com.galmera.assistant.utils.Utility;

public class PackageChangeBroadcast extends BroadcastReceiver{
	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			Log.d("###", "ACTION_PACKAGE_ADDED = " + Utility.getPackageName(intent));
			
			// an update keeps the stored app, with the installed version and date
			if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
				AppInfoDataSource appInfoDataSource = new AppInfoDataSource(context);
				appInfoDataSource.open();
				AppInfo appInfo = appInfoDataSource.getAppInfo(Utility.getPackageName(intent));
				// An AppInfo with an empty package marks a package with no stored row, so only
				// apps already stored get the new date and version.
				if (!appInfo.getAppPackage().isEmpty()) {
					appInfo.setAppDate(Utility.getAppDate(context,appInfo.getAppPackage()));
					appInfo.setAppVersion(Utility.getAppVersion(context,appInfo.getAppPackage()));
					appInfoDataSource.saveAppInfoList(appInfo);
				}
				appInfoDataSource.close();
			}
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Entries are stored newest first, each followed by ';', e.g. "b;a;"; the test below
			// prefixes ';' so ";a;" matches only a whole entry and not a name ending in it, such
			// as "xa".
			String recentPackages = sharedPrefs.getString("recentPackages", "");

			// we already know the new package. just ignore
			if (!(";" + recentPackages).contains(";" + Utility.getPackageName(intent) + ";") && !Utility.isExcludedPackages(context, Utility.getPackageName(intent))) {
				Utility.addNotificationPackages(context, Utility.getPackageName(intent));
				
				AppInfoDataSource appInfoDataSource = new AppInfoDataSource(context);
				appInfoDataSource.open();
				AppInfo appInfo = appInfoDataSource.getAppInfo(Utility.getPackageName(intent));
				// Only a package with no stored row is recorded as recent and saved, so a replace
				// whose row was refreshed above adds nothing here.
				if (appInfo.getAppPackage().isEmpty()) {
					
					// keep track of packages recently installed
					recentPackages = Utility.getPackageName(intent) + ";" + recentPackages;
					sharedPrefs.edit().putString("recentPackages", recentPackages).commit();
					
					// packages that were removed before are not recommended again
					int removed = appInfoDataSource.getRemovedAppInfo(Utility.getPackageName(intent));
					// A result other than zero from getRemovedAppInfo keeps the package out of
					// "newPackages"; the row it reads is written by the removal branch below.
					if (removed == 0) {
					
						String newPackages = sharedPrefs.getString("newPackages", "");
						
						// recommend the app to the user
						newPackages = Utility.getPackageName(intent) +";"+newPackages;
						sharedPrefs.edit().putString("newPackages", newPackages).commit();
					}
				
					AppInfo newAppInfo = new AppInfo(Utility.getAppName(context, Utility.getPackageName(intent)),Utility.getPackageName(intent));
					newAppInfo.setAppDate(Utility.getAppDate(context,newAppInfo.getAppPackage()));
					newAppInfo.setAppVersion(Utility.getAppVersion(context,newAppInfo.getAppPackage()));
					appInfoDataSource.saveAppInfoList(newAppInfo);
					
					Intent appInfoIntent = new Intent("appInfoAddEvent");
					appInfoIntent.putExtra("package", Utility.getPackageName(intent));
					context.sendBroadcast(appInfoIntent);
				}
				
				appInfoDataSource.close();
			}
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			Log.d("###", "ACTION_PACKAGE_REMOVED = " + Utility.getPackageName(intent));
			
			String recentPackages = sharedPrefs.getString("recentPackages", "");
			// Dropping "a;" turns "b;a;" into "b;".
			recentPackages = recentPackages.replace(Utility.getPackageName(intent)+";","");
			sharedPrefs.edit().putString("recentPackages", recentPackages).commit();
			
			// remove the package from new installed packages
			String newPackages = sharedPrefs.getString("newPackages", "");
			newPackages = newPackages.replace(Utility.getPackageName(intent)+";","");
			sharedPrefs.edit().putString("newPackages", newPackages).commit();
			
			Utility.removeNotificationPackages(context,Utility.getPackageName(intent));
			
			AppInfoDataSource appInfoDataSource = new AppInfoDataSource(context);
			appInfoDataSource.open();
			// The removal time is stored so that a later reinstall finds a removed record at the
			// check above.
			RemovedAppInfo removedAppInfo = new RemovedAppInfo(Utility.getPackageName(intent),System.currentTimeMillis());
			appInfoDataSource.saveRemovedAppInfoList(removedAppInfo);
			// With its row gone, a reinstall takes the new-package path again.
			appInfoDataSource.deleteAppInfo(Utility.getPackageName(intent));
			appInfoDataSource.close();
			
			Intent appInfoIntent = new Intent("appInfoRemoveEvent");
			appInfoIntent.putExtra("package", Utility.getPackageName(intent));
			context.sendBroadcast(appInfoIntent);
		}
		
	}
}
