/*
 * Robolectric tests for BoostManagerActivity, which shows memory use before and after a boost,
 * kills the stored apps' background processes and sends a memory-usage broadcast. The before value
 * comes from the memoryUsagePercent extra when that extra is non-empty, and otherwise from a fresh
 * reading. The after value is read from the ActivityManager memory info that memoryInUse sets.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BoostManagerActivityTest {

    /**
     * Total memory is fixed at 1000, so the used amount reads directly as tenths of a percent: 250
     * gives 25% and 630 gives 63%.
     */
    private static void memoryInUse(long used) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000;
        info.availMem = 1000 - used;
        shadowOf((ActivityManager) StoredApps.ctx().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void killsStoredAppsShowsMemoryBeforeAndAfterAndBroadcasts() {
        StoredApps.add("com.example.zeta", "Zeta", true);
        StoredApps.add("com.example.alpha", "Alpha", true);
        memoryInUse(250);
        Intent intent = new Intent(StoredApps.ctx(), BoostManagerActivity.class).putExtra("memoryUsagePercent", "80%");
        BoostManagerActivity activity = Robolectric.buildActivity(BoostManagerActivity.class, intent).setup().get();

        // The extra text "80%" is shown as is, while the after value is computed: 250 used of 1000
        // is 25%.
        assertEquals("Memory in use before the boost: 80%", text(activity, R.id.memory_before_textview));
        assertEquals("Memory in use after the boost: 25%", text(activity, R.id.memory_after_textview));
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // The shadow keeps only the last package passed to killBackgroundProcesses; Zeta was added
        // before Alpha yet must be killed last.
        assertEquals("com.example.zeta", shadowOf(am).getBackgroundPackage());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so earlier broadcasts from the activity do not
        // affect the test.
        assertEquals("com.aircommands.pro.ActionMemoryUsage", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void memoryBeforeIsReadNowWhenTheExtraIsAbsentOrEmpty() {
        memoryInUse(630);
        BoostManagerActivity absent = Robolectric.buildActivity(BoostManagerActivity.class).setup().get();
        assertEquals("Memory in use before the boost: 63%", text(absent, R.id.memory_before_textview));
        Intent empty = new Intent(StoredApps.ctx(), BoostManagerActivity.class).putExtra("memoryUsagePercent", "");
        BoostManagerActivity gauge = Robolectric.buildActivity(BoostManagerActivity.class, empty).setup().get();
        assertEquals("Memory in use before the boost: 63%", text(gauge, R.id.memory_before_textview));
    }
}
