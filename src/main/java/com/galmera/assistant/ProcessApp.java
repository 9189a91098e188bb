/*
 * Application setup that runs once per process. It registers a screen-action receiver when
 * Utility.isScreenActionsNeeded() is true, resets the ServiceRunning preference to false, and
 * lazily builds one shared analytics tracker.
 */
package com.galmera.assistant;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.galmera.assistant.receivers.ScreenActionReceiver;
import com.galmera.assistant.utils.Utility;

public class ProcessApp extends Application {

    private ScreenActionReceiver screenActionReceiver;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Utility.isScreenActionsNeeded()) {
            screenActionReceiver = new ScreenActionReceiver();
            screenActionReceiver.registerScreenActionReceiver(this);
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Cleared at process start so MainActivity starts ProcessMonitorService again in a new
        // process.
        sharedPrefs.edit().putBoolean(Utility.ServiceRunning, false).commit();
    }

    @Override
    public void onTerminate() {
        if (Utility.isScreenActionsNeeded()) {
            screenActionReceiver.unregisterScreenActionReceiver(this);
        }
        super.onTerminate();
    }

    /**
     * Synchronized so concurrent first calls create only one tracker; it collects the advertising
     * ID and does not track activities automatically.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.enableAdvertisingIdCollection(true);
            mTracker.enableAutoActivityTracking(false);
        }
        return mTracker;
    }
}
