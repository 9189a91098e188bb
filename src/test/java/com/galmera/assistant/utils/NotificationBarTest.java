/*
 * Starts ProcessMonitorService before each test and reads its ongoing notification 598 back as a
 * view tree. The tests check the battery, memory and flashlight indicators and where each button
 * leads. Inputs come through faked system state: sticky battery broadcasts, ActivityManager memory
 * info, and the flashlight and boost screens. bar inflates the notification's content view fresh
 * on every call, so a test calls it again after each change. After each test the service is
 * destroyed, and leftover polling threads are stopped through ProcessMonitorServiceTest.
 */
package com.galmera.assistant.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmera.assistant.AppManagerActivity;
import com.galmera.assistant.BoostManagerActivity;
import com.galmera.assistant.DialogPanda;
import com.galmera.assistant.FlashlightActivity;
import com.galmera.assistant.R;
import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.services.ProcessMonitorServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ProcessMonitorService> controller;

    @Before
    public void startService() {
        // Every test begins with a created service that has received start id 1.
        controller = Robolectric.buildService(ProcessMonitorService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() throws InterruptedException {
        controller.destroy();
        // Interrupts each polling thread the service leaves behind and joins it for up to 3
        // seconds.
        for (Thread thread : ProcessMonitorServiceTest.pollingThreads()) {
            thread.interrupt();
            thread.join(3000);
        }
    }

    @Test
    public void showsBatteryPercentAndChargingLook() {
        // Charging at 35% shows the charging image and the eating panda; discharging at 80% hides
        // the charging image and shows the plain panda.
        battery(35, BatteryManager.BATTERY_STATUS_CHARGING);
        View bar = bar();
        assertEquals("35%", ((TextView) bar.findViewById(R.id.battery_percent_textview)).getText().toString());
        assertEquals(View.VISIBLE, bar.findViewById(R.id.charging_imageview).getVisibility());
        assertEquals(R.drawable.panda_eating_120x120, image(bar, R.id.snBtn3));

        battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
        bar = bar();
        assertEquals("80%", ((TextView) bar.findViewById(R.id.battery_percent_textview)).getText().toString());
        assertEquals(View.GONE, bar.findViewById(R.id.charging_imageview).getVisibility());
        assertEquals(R.drawable.panda_120x120, image(bar, R.id.snBtn3));
    }

    @Test
    public void batteryLevelPicksOneBarShowingLevelLessSevenAtLeastSeven() {
        // Each case holds a level, the one bar that should be visible, and its progress. In these
        // cases 40 uses bar 1, 30 to 39 bar 2, 10 to 29 bar 3 and 9 bar 4. Progress is the level
        // minus 7 but never below 7, so levels 10 and 9 both give 7.
        int[][] cases = {{40, R.id.battery_progressbar1, 33}, {39, R.id.battery_progressbar2, 32},
                {30, R.id.battery_progressbar2, 23}, {29, R.id.battery_progressbar3, 22},
                {10, R.id.battery_progressbar3, 7}, {9, R.id.battery_progressbar4, 7}};
        int[] bars = {R.id.battery_progressbar1, R.id.battery_progressbar2, R.id.battery_progressbar3, R.id.battery_progressbar4};
        for (int[] c : cases) {
            battery(c[0], BatteryManager.BATTERY_STATUS_DISCHARGING);
            View bar = bar();
            for (int id : bars)
                assertEquals("level " + c[0], id == c[1] ? View.VISIBLE : View.GONE, bar.findViewById(id).getVisibility());
            assertEquals(c[2], ((ProgressBar) bar.findViewById(c[1])).getProgress());
        }
    }

    @Test
    public void memoryPercentTurnsBoostIconYellowFromSeventyFive() throws InterruptedException {
        // Memory is read on the service's own schedule, so the test polls up to 100 times, 50 ms
        // apart, for the text to change.
        memoryInUse(75);
        for (int i = 0; i < 100 && !"75%".equals(memoryText()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("75%", memoryText());
        // At 75% the boost icon turns yellow.
        assertEquals(R.drawable.notification_boost_yellow, image(bar(), R.id.snBtn1));

        memoryInUse(74);
        // After BoostManagerActivity opens and the looper idles, the bar shows 74% without any
        // polling wait, and below 75 the icon is back to normal.
        Robolectric.buildActivity(BoostManagerActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("74%", memoryText());
        assertEquals(R.drawable.notification_boost, image(bar(), R.id.snBtn1));
    }

    @Test
    public void flashlightIconFollowsFlashlightScreen() {
        // While the flashlight screen is open the icon shows on; once the screen is destroyed, it
        // shows off.
        ActivityController<FlashlightActivity> flashlight = Robolectric.buildActivity(FlashlightActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.notification_flashlight_on, image(bar(), R.id.snBtn5));
        flashlight.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.notification_flashlight_off, image(bar(), R.id.snBtn5));
    }

    @Test
    public void buttonsOpenTheirScreens() {
        View bar = bar();
        // Pairs each button with the activity class it opens, or for layout2 with the system
        // power-usage action, whose intent names no component.
        Object[][] buttons = {{R.id.layout1, BoostManagerActivity.class.getName()},
                {R.id.layout2, Intent.ACTION_POWER_USAGE_SUMMARY}, {R.id.layout3, DialogPanda.class.getName()},
                {R.id.layout4_1, AppManagerActivity.class.getName()}, {R.id.layout5, FlashlightActivity.class.getName()}};
        for (Object[] button : buttons) {
            bar.findViewById((Integer) button[0]).performClick();
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedActivity();
            // Compares the class name when the intent names a component, and otherwise its action.
            assertEquals(button[1], started.getComponent() != null ? started.getComponent().getClassName() : started.getAction());
        }
    }

    private View bar() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Applies the content RemoteViews of notification 598 to a fresh view tree on each call.
        return shadowOf(nm).getNotification(598).contentView.apply(app, new FrameLayout(app));
    }

    private String memoryText() {
        return ((TextView) bar().findViewById(R.id.boost_textview)).getText().toString();
    }

    private static int image(View bar, int id) {
        return shadowOf(((ImageView) bar.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void battery(int level, int status) {
        // A scale of 100 makes the level equal to the percent shown; the sticky broadcast is
        // delivered when the looper idles.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra(BatteryManager.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    private void memoryInUse(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // With a total of 1000, availMem = 1000 − percent·10 leaves exactly that percent in use;
        // for example, 75 gives 250 free and 750 of 1000 used.
        info.totalMem = 1000;
        info.availMem = 1000 - percent * 10;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }
}
