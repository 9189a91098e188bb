/*
 * Runs ProcessMonitorService under Robolectric and checks its floating overlay, its ongoing
 * notification, its stored preferences and its polling threads. The start helper registers a home
 * activity, puts a package in the foreground through faked usage stats, starts the service and
 * waits for the first poll. After that, foreground changes the top package and until replays
 * polling passes on the main looper until the overlay reaches the expected state. Polling runs on
 * background threads that are found by their stacks. For that reason the teardown destroys the
 * service, then interrupts and joins any threads left so they cannot reach later tests;
 * NotificationBarTest reuses the same helper.
 */
package com.galmera.assistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.galmera.assistant.DialogPanda;
import com.galmera.assistant.R;
import com.galmera.assistant.utils.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ProcessMonitorServiceTest {
    private static final String HOME = "com.example.home", OTHER = "com.example.other";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ProcessMonitorService> controller;
    /**
     * Last-used time for the next faked usage entry; it rises with each foreground call, so the
     * package set last is always the newest.
     */
    private long lastUsed = 1;

    @After
    public void stopPolling() throws InterruptedException {
        // The service is destroyed here only if the test has not already destroyed it and cleared
        // the controller.
        if (controller != null) controller.destroy();
        // Interrupting each leftover polling thread and joining it for up to 3 seconds stops it
        // before the next test.
        for (Thread thread : pollingThreads()) {
            thread.interrupt();
            thread.join(3000);
        }
    }

    @Test
    public void overlayAndNotificationShownOverLauncherHiddenOverOtherApps() throws Exception {
        // Over the launcher the overlay is visible at once, and notification 598 carries
        // FLAG_ONGOING_EVENT.
        View overlay = start(HOME);
        Notification bar = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(598);
        assertTrue((bar.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Visibility changes arrive through later polls, hence until rather than a direct
        // assertion.
        foreground(OTHER);
        until(() -> overlay.getVisibility() == View.INVISIBLE);
        foreground(HOME);
        until(() -> overlay.getVisibility() == View.VISIBLE);
        // Back over the launcher, the overlay shows the open-eyes face.
        assertEquals(R.drawable.robot_face_eyes_open66, face(overlay));
    }

    @Test
    public void destroyRemovesOverlayAndBarEndsPollingAndStartsServiceAgain() throws Exception {
        start(HOME);
        List<Thread> polling = pollingThreads();
        // Exactly one polling thread runs after start.
        assertEquals(1, polling.size());
        controller.destroy();
        controller = null;
        // After destroy, the thread must end within 2.5 seconds. The overlay window must be gone,
        // notification 598 cancelled and ServiceRunning set to false, and the service must have
        // asked to be started again.
        polling.get(0).join(2500);
        assertFalse(polling.get(0).isAlive());
        assertTrue(overlays().isEmpty());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(598));
        assertFalse(prefs().getBoolean(Utility.ServiceRunning, true));
        assertEquals(ProcessMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void secondStartCommandAddsNoPollingThread() throws Exception {
        start(HOME);
        // A second start command, with start id 2, must reuse the running poller.
        controller.startCommand(0, 2);
        assertEquals(1, pollingThreads().size());
    }

    @Test
    public void usedAppMovesToFrontOfRecentsAndLosesItsNewMark() throws Exception {
        // Gives each package an icon and a launcher activity so the service treats it as a
        // launchable app.
        for (String pkg : new String[] {"com.example.a", "com.example.b"}) {
            shadowOf(app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.RED));
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }
        // Both lists end each package with a semicolon; b is first in recents, and both packages
        // are marked new.
        prefs().edit().putString("recentPackages", "com.example.b;com.example.a;")
                .putString("newPackages", "com.example.b;com.example.a;").commit();
        start("com.example.a");
        // Once a is seen in the foreground, it moves to the front of recents, drops out of the new
        // list, and its icon is saved as com.example.a.png in the app's files.
        assertEquals("com.example.a;com.example.b;", prefs().getString("recentPackages", ""));
        assertEquals("com.example.b;", prefs().getString("newPackages", ""));
        assertTrue(app.getFileStreamPath("com.example.a.png").exists());
    }

    @Test
    public void tapOpensPanelWhileDragDocksToSideRemembered() throws Exception {
        ImageButton button = start(HOME).findViewById(R.id.touch_imagebutton);
        // A down and an up at the same point count as a tap, which opens DialogPanda.
        touch(button, MotionEvent.ACTION_DOWN, 10, 360);
        touch(button, MotionEvent.ACTION_UP, 10, 360);
        ShadowLooper.idleMainLooper();
        assertEquals(DialogPanda.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The window's y before dragging; the drag goes from y 360 to 400, so the window should
        // move down by 40.
        int y = ((WindowManager.LayoutParams) button.getRootView().getLayoutParams()).y;
        touch(button, MotionEvent.ACTION_DOWN, 10, 360);
        // Real time passes between down and the moves; this gesture must count as a drag, so no
        // activity may open.
        Thread.sleep(200);
        touch(button, MotionEvent.ACTION_MOVE, 10, 360);
        touch(button, MotionEvent.ACTION_MOVE, 300, 400);
        touch(button, MotionEvent.ACTION_UP, 300, 400);
        // Two seconds of looper time play out the docking after release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app).getNextStartedActivity());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getRootView().getLayoutParams();
        // Released at x 300, the window docks to the right edge with x 0 and records
        // SlideDirection 2. It keeps the moved y, which is also stored as touchCirclePositionY.
        assertEquals(Gravity.RIGHT, params.gravity);
        assertEquals(0, params.x);
        assertEquals(y + 40, params.y);
        assertEquals(2, prefs().getInt("SlideDirection", 0));
        assertEquals(y + 40, prefs().getInt("touchCirclePositionY", 0));

        controller.destroy();
        // A restarted service reads the stored side and y back into its window.
        WindowManager.LayoutParams restarted = (WindowManager.LayoutParams) start(HOME).getLayoutParams();
        assertEquals(Gravity.RIGHT, restarted.gravity);
        assertEquals(y + 40, restarted.y);
    }

    @Test
    public void handShowsWhileNotificationWaitsButNotOverThisApp() throws Exception {
        // Only com.example.chat is chosen, so only its notification can bring up the hand.
        prefs().edit().putString("definedNotificationPackages", "com.example.chat;").commit();
        View overlay = start(OTHER);
        // Over another app, the overlay first hides.
        until(() -> overlay.getVisibility() == View.INVISIBLE);
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        Notification n = new Notification.Builder(app).setContentTitle("Ann").setContentText("hi").build();
        // Posted straight to a separate listener instance; the service's later polls must pick up
        // the result.
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 7, null,
                Process.myUid(), 0, 0, n, Process.myUserHandle(), System.currentTimeMillis()));
        // While the notification waits, the overlay shows the hand face even over another app, and
        // it hides again once this app is in the foreground.
        until(() -> overlay.getVisibility() == View.VISIBLE && face(overlay) == R.drawable.hand_message66);
        foreground(app.getPackageName());
        until(() -> overlay.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void headphoneFaceFollowsHeadsetPlug() throws Exception {
        View overlay = start(HOME);
        // Headset state 1 switches the face to headphones. State 0 restores the open-eyes face and
        // stores false under the headphone-plugged key.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        until(() -> face(overlay) == R.drawable.panda_headphone_83);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        until(() -> face(overlay) == R.drawable.robot_face_eyes_open66);
        assertFalse(prefs().getBoolean("com.galmera.assistant.ActionHeadphonePlugged", true));
    }

    private View start(String top) throws InterruptedException {
        // Registers HOME as the activity that resolves the home intent, so the service can tell
        // the launcher from other apps.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = HOME;
        home.activityInfo.name = HOME + ".Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        foreground(top);
        // Starts with flags 0 and start id 1; the service must then have added exactly one overlay
        // window.
        controller = Robolectric.buildService(ProcessMonitorService.class).create().startCommand(0, 1);
        List<View> views = overlays();
        assertEquals(1, views.size());
        // Waits for the first poll, so the returned overlay already reflects the top package.
        pass();
        return views.get(0);
    }

    private List<View> overlays() {
        // The views the service has added through the window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The service's polling threads, also stopped by NotificationBarTest. */
    public static List<Thread> pollingThreads() {
        // Picks threads whose outermost stack frame belongs to a class nested in
        // ProcessMonitorService, which marks them as the service's own runners.
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = e.getValue();
            if (stack.length > 0 && stack[stack.length - 1].getClassName().startsWith(ProcessMonitorService.class.getName() + "$"))
                threads.add(e.getKey());
        }
        return threads;
    }

    private void foreground(String pkg) {
        // A usage entry spanning all time with a new last-used value, so this package reads as the
        // most recently used.
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(lastUsed++).build());
    }

    /** Waits for the polling thread's next message and plays it out, with its animations. */
    private void pass() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Waits up to 3 seconds (300 times 10 ms) for the polling thread to post something, then
        // runs 2 seconds of main-looper time.
        for (int i = 0; i < 300 && looper.isIdle(); i++) Thread.sleep(10);
        looper.idleFor(Duration.ofSeconds(2));
    }

    /**
     * Runs pending work first, then up to six polling passes, and fails if the condition still
     * does not hold.
     */
    private void until(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 6 && !condition.getAsBoolean(); i++) pass();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The resource id that the overlay button's drawable was created from.
     */
    private static int face(View overlay) {
        ImageButton button = overlay.findViewById(R.id.touch_imagebutton);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Dispatches a single-pointer event whose down time and event time are both now.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
