/*
 * On boot, when the app is activated, schedules the restart alarm and starts
 * ProcessMonitorService.
 */
package com.galmera.assistant.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.utils.Utility;

public class RebootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without activation the receiver does nothing, so neither the alarm nor the service is
        // set up.
        if (!Utility.isPandaActivated(context)) return;
        //Start the service on boot and schedule the restart alarm
        Utility.setupRestartServiceAlarm(context);
        Intent pushIntent = new Intent(context,ProcessMonitorService.class);
        context.startService(pushIntent);
    }
}
