package com.galmera.assistant.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.utils.Utility;

/**
 * Registered at runtime by ProcessApp, since screen-on is only delivered to runtime receivers.
 * When the screen comes on or the user unlocks, the app is activated and the floating-button
 * service is not running, it starts the service again.
 */
public class ScreenActionReceiver extends BroadcastReceiver {

    public void registerScreenActionReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, intentFilter);
    }

    public void unregisterScreenActionReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (Utility.isPandaActivated(context) && !sharedPrefs.getBoolean(Utility.ServiceRunning, false)) {
            Intent serviceIntent = new Intent(context, ProcessMonitorService.class);
            context.startService(serviceIntent);
        }
    }
}
