package com.galmera.assistant;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

/**
 * About dialog opened from MainActivity's menu: the app name and "V <versionName>".
 */
public class DialogAbout extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_about);

		// If the lookup fails, the trace is printed and the label keeps its layout text.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = info.versionName;

			TextView versionTextview = (TextView) findViewById(R.id.about_version_textview);
			versionTextview.setText("V " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
