/*
 * Screen-on and user-present broadcasts start ProcessMonitorService only once pandaActivated is
 * true and Utility.ServiceRunning is not set.
 */
package com.galmera.assistant.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreenActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void screenOnStartsTheStoppedServiceOnlyOnceActivated() {
        // Before activation, neither broadcast starts anything.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());

        // Setting the activation flag makes screen-on start the service while it is not marked
        // running.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pandaActivated", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        assertEquals(ProcessMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the running flag set, user-present starts nothing; the earlier start was already
        // consumed, so null means no new one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Utility.ServiceRunning, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
