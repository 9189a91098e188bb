package com.galmera.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.galmera.assistant.utils.Utility;

public class SplashActivity extends Activity {

	// Splash screen timer
	long SPLASH_TIME_OUT = 1250;
	Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		
		// The route is picked when the timer fires on the main thread, 1250 ms after creation, so
		// activation is checked at that point and not earlier. finish() takes the splash off the
		// back stack. Leaving the splash before then (back) cancels it in onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (Utility.isPandaActivated(SplashActivity.this))
				{
					// This method will be executed once the timer is over
					// Start your app main activity
					Intent i = new Intent(SplashActivity.this, MainActivity.class);
					startActivity(i);
				}
				else
				{
					// Activate Panda PowerBaba account
					Intent i = new Intent(SplashActivity.this, ActivatePandaActivity.class);
					startActivity(i);
				}

				// close this activity
				finish();
			}
		}, SPLASH_TIME_OUT);
	
	    // Shows this package's versionName as "V <version>". If the lookup fails, the trace is
	    // printed and the label keeps its layout text.
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
	        String version = info.versionName;
			
	        TextView textview_version = (TextView) findViewById(R.id.textview_version);
	        textview_version.setText("V " + version);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
