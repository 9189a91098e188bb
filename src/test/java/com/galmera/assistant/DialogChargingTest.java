/*
 * Checks that the charging dialog reads the sticky battery broadcast when it starts and finishes
 * once a later broadcast reports discharging. battery builds that broadcast with fixed level,
 * scale, voltage and temperature, and only the status varies.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogChargingTest {

    private static Intent battery(int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 17).putExtra("scale", 20)
                .putExtra("voltage", 4200).putExtra("temperature", 305).putExtra("status", status);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStickyBatteryStateWhileChargingAndClosesWhenUnplugged() {
        // Sent as sticky so it is already there when the activity registers, before any new
        // broadcast arrives.
        StoredApps.ctx().sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING));
        DialogCharging activity = Robolectric.buildActivity(DialogCharging.class).setup().get();
        // Lets the receiver and any posted UI work run before the texts are read.
        ShadowLooper.idleMainLooper();
        // Level 17 out of a scale of 20 is 85%.
        assertEquals("Battery level: 85%", text(activity, R.id.batteryLevelTextview));
        // A voltage of 4200 is divided by 1000 to read 4.20 V.
        assertEquals("Voltage: 4.20 V", text(activity, R.id.batteryVoltageTextview));
        // A temperature of 305 is divided by 10 to read 30.5 °C.
        assertEquals("Temperature: 30.5 °C", text(activity, R.id.batteryTemperatureTextview));
        assertFalse(activity.isFinishing());

        // A plain broadcast with a discharging status must make the dialog finish.
        StoredApps.ctx().sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
