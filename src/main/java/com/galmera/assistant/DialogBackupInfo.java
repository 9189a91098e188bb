package com.galmera.assistant;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.galmera.assistant.utils.Utility;

import java.io.File;

/**
 * Reports an APK backup. The "packages" extra holds each package followed by ";" (e.g. "a.b;"),
 * as DialogAppInfo passes it after Utility.backupApk. Each app is listed by name with the file
 * its APK was copied to.
 */
public class DialogBackupInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_backup_info);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		String appPackages = getIntent().getStringExtra("packages");

		String backupInfo = "";
		for (String appPackage : appPackages.split(";")) {
			if (appPackage.isEmpty())
				continue;

			File apkFile = Utility.getBackupApkFile(appPackage);

			if (!backupInfo.isEmpty())
				backupInfo += "\n\n";
			if (apkFile.exists())
				backupInfo += String.format(getResources().getString(R.string.backup_info_saved),
						Utility.getAppName(this, appPackage), apkFile.getAbsolutePath());
			else
				backupInfo += String.format(getResources().getString(R.string.backup_info_not_saved),
						Utility.getAppName(this, appPackage));
		}

		TextView backupInfoTextview = (TextView) findViewById(R.id.backup_info_textview);
		backupInfoTextview.setText(backupInfo);
	}

}
