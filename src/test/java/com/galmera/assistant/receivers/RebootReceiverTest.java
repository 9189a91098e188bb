/*
 * Sends BOOT_COMPLETED twice. Before pandaActivated is set, nothing starts and no alarm is set.
 * Afterwards ProcessMonitorService starts, and one wakeup alarm on elapsed time is set a minute
 * ahead without repeating; its PendingIntent starts the service again.
 */
package com.galmera.assistant.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.galmera.assistant.services.ProcessMonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RebootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootStartsServiceAndSetsOneRestartAlarmAMinuteLaterOnceActivated() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // getNextStartedService removes what it returns, so each check sees only starts made since
        // the last one.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, alarms.getScheduledAlarms().size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pandaActivated", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(ProcessMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Idling without a duration leaves Robolectric's clock where it was when the alarm was
        // set, so the trigger is exactly now plus 60000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60 * 1000, alarm.getTriggerAtMs());
        assertEquals(0, alarm.getIntervalMs());
        // Firing the alarm's PendingIntent by hand stands in for the alarm going off.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(ProcessMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
