/*
 * Exercises the messages list. Notifications posted through NotificationListener for the packages
 * in the definedNotificationPackages preference land in Utility.notificationList, and
 * DialogMessageInfo shows them as rows. The helpers send touch input to the ListView: tap presses
 * and releases a row's centre, and swipe drags sideways across a fraction of the row width over a
 * given time. Both then run the main looper for a second so that animations and posted work
 * finish. The tests check row order, LINE merging, read colours, swipe thresholds, clear-all and
 * the path below API 21.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.assistant.services.NotificationListener;
import com.galmera.assistant.services.NotificationListenerTest;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/** Messages dialog: lists the tracked notifications; a tap sends one, a swipe dismisses and cancels it. */
@RunWith(RobolectricTestRunner.class)
public class DialogMessageInfoTest {
    /**
     * CHAT is an ordinary tracked package; LINE is the one whose rows the tests expect to be
     * merged by title.
     */
    static final String CHAT = "com.example.chat", LINE = "jp.naver.line.android";

    Application app;
    NotificationListener listener;

    @Before
    public void setUp() {
        Utility.notificationList.clear(); // a fresh process: the list is static
        app = RuntimeEnvironment.getApplication();
        // Tracks both packages, written as a list in which each entry ends with ';'.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Utility.definedNotificationPackages, CHAT + ";" + LINE + ";").commit();
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    @After
    public void tearDown() {
        Utility.notificationList.clear();
    }

    StatusBarNotification post(String pkg, int id, String title, String text, String ticker) {
        // Each content intent carries the action "open." plus the title, so the started activity's
        // action tells which row was sent. The id is also the request code, which keeps each
        // PendingIntent distinct.
        PendingIntent open = PendingIntent.getActivity(app, id, new Intent("open." + title), PendingIntent.FLAG_IMMUTABLE);
        return NotificationListenerTest.post(listener, pkg, id, title, text, ticker, open);
    }

    DialogMessageInfo open() {
        return Robolectric.buildActivity(DialogMessageInfo.class).setup().get();
    }

    /**
     * Idles first so pending adapter updates reach the ListView before its children are read.
     */
    static ListView list(DialogMessageInfo dialog) {
        ShadowLooper.idleMainLooper();
        return (ListView) dialog.findViewById(R.id.message_listview);
    }

    static String title(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_textview)).getText().toString();
    }

    static int titleColor(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.title_textview)).getCurrentTextColor();
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static void touch(ListView list, int action, float x, float y, long at) {
        // All events share a down time of now and are stamped at an offset from it, so the at
        // argument sets the gesture's timing, which decides whether a swipe counts as a fling.
        long down = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(down, down + at, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(ListView list, int row) {
        View child = list.getChildAt(row);
        touch(list, MotionEvent.ACTION_DOWN, child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0);
        touch(list, MotionEvent.ACTION_UP, child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 50);
        idle(1000);
    }

    static void swipe(ListView list, int row, float fraction, long ms) {
        View child = list.getChildAt(row);
        // The drag starts at a quarter of the width. For a 400 px row and a fraction of 0.6 it
        // goes from 100 through 220 to 340, with events at 0, 200, 400 and 600 ms for a time of
        // 600.
        float y = child.getTop() + child.getHeight() / 2f, x = child.getWidth() / 4f, dx = child.getWidth() * fraction;
        touch(list, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(list, MotionEvent.ACTION_MOVE, x + dx / 2, y, ms / 3);
        touch(list, MotionEvent.ACTION_MOVE, x + dx, y, ms * 2 / 3);
        touch(list, MotionEvent.ACTION_UP, x + dx, y, ms);
        idle(1000);
    }

    @Test
    public void listsNotificationsTapSendsOneAndSwipeDismissesAndCancelsAnother() {
        post(CHAT, 1, "Amy", "hello", "Amy: hello");
        StatusBarNotification bob = post(CHAT, 2, "Bob", "hi", "Bob: hi");
        DialogMessageInfo dialog = open();
        ListView list = list(dialog);
        assertEquals(2, list.getChildCount());
        // Newest first: Bob was posted after Amy and sits in row 0.
        assertEquals("Bob", title(list, 0));
        assertEquals("Amy", title(list, 1));

        // Tapping sends Amy's intent but leaves her notification active; only the swipe below
        // cancels one.
        tap(list, 1);
        assertEquals("open.Amy", shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(1, listener.getActiveNotifications().length);

        swipe(list, 0, 0.6f, 600);
        assertEquals(0, listener.getActiveNotifications().length);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, Utility.notificationList.size());
        // The entry left is Amy's, so the swipe removed Bob's row and cancelled his notification.
        assertFalse(Utility.notificationList.get(0).getStatusBarNotification().getKey().equals(bob.getKey()));
    }

    @Test
    public void lineRowsSkipRepeatsAndMergeSameTitleIntoOneCountedRow() {
        // The same id posted twice gives one row. Dan's second message, with another id, merges
        // into his row, which shows the count and the latest text, "[2]b".
        post(LINE, 1, "Dan", "a", "Dan: a");
        post(LINE, 1, "Dan", "a", "Dan: a");
        post(LINE, 2, "Eve", "c", "Eve: c");
        post(LINE, 3, "Dan", "b", "Dan: b");
        DialogMessageInfo dialog = open();
        ListView list = list(dialog);
        assertEquals(2, list.getChildCount());
        assertEquals("Dan", title(list, 0));
        assertEquals("[2]b", ((TextView) list.getChildAt(0).findViewById(R.id.text_textview)).getText().toString());
        assertEquals("Eve", title(list, 1));
        // A newer CHAT notification goes on top, pushing the merged Dan row to index 1 with its
        // count kept.
        post(CHAT, 9, "Zed", "z", "Zed: z");
        list = list(dialog);
        assertEquals("[2]b", ((TextView) list.getChildAt(1).findViewById(R.id.text_textview)).getText().toString());
    }

    @Test
    public void readRowsAreGreyAndTappingAPhoneNotificationReadsItAndClearsItsCount() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Utility.definedNotificationPackages, CHAT + ";" + Utility.phonePackages[1] + ";").commit();
        StatusBarNotification amy = post(CHAT, 1, "Amy", "hello", "Amy: hello");
        post(Utility.phonePackages[0], 2, "Missed call", "Bob", "Missed call");
        // Amy's notification is removed from the system but her row stays, drawn grey (0xff999999)
        // below the unread black row.
        listener.onNotificationRemoved(amy);
        ListView list = list(open());
        assertEquals(Color.BLACK, titleColor(list, 0));
        assertEquals(0xff999999, titleColor(list, 1));

        tap(list, 0);
        assertEquals("open.Missed call", shadowOf(app).getNextStartedActivity().getAction());
        // Tapping the phone row marks it read and greys its title; the data source must then
        // report no notification left.
        assertTrue(Utility.notificationList.get(0).isRead());
        assertEquals(0xff999999, titleColor(list, 0));
        AppInfoDataSource ds = new AppInfoDataSource(app);
        ds.open();
        assertFalse(ds.hasNotification());
        ds.close();
    }

    @Test
    public void shortSlowSwipeKeepsTheRowAndAFlingOfTheLastRowDismissesItAndCloses() {
        post(CHAT, 1, "Amy", "hello", "Amy: hello");
        DialogMessageInfo dialog = open();
        ListView list = list(dialog);
        // A 20% drag over 600 ms is too short and too slow to dismiss, so the row springs back to
        // translation 0 and the dialog stays open.
        swipe(list, 0, 0.2f, 600);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0f, list.getChildAt(0).getTranslationX(), 0f);
        assertFalse(dialog.isFinishing());

        // The same distance in 30 ms counts as a fling: the last row goes, its notification is
        // cancelled and the dialog closes.
        swipe(list, 0, -0.2f, 30);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(dialog.isFinishing());
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void clearAllCancelsEachNotificationInTurnThenCloses() {
        StatusBarNotification amy = post(CHAT, 1, "Amy", "hello", "Amy: hello");
        StatusBarNotification bob = post(CHAT, 2, "Bob", "hi", "Bob: hi");
        // Amy is already removed from the system before the dialog opens, leaving Bob as the only
        // active notification.
        listener.onNotificationRemoved(amy);
        DialogMessageInfo dialog = open();
        list(dialog);
        // After clear, the dialog stays open while Bob is still active; it only finishes after the
        // listener reports his removal.
        dialog.findViewById(R.id.clear_textview).performClick();
        idle(0);
        assertEquals(1, listener.getActiveNotifications().length);
        assertFalse(dialog.isFinishing());

        listener.onNotificationRemoved(bob);
        idle(0);
        assertEquals(0, listener.getActiveNotifications().length);
        assertTrue(Utility.notificationList.isEmpty());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void lineRowsWithoutTickerOrTitleAreListedApart() {
        // A LINE notification with neither title nor ticker is not merged with Dan. It gets its
        // own row with an empty title, below the newer Dan row.
        post(LINE, 1, null, "a", null);
        post(LINE, 2, "Dan", "b", "Dan: b");
        ListView list = list(open());
        assertEquals(2, list.getChildCount());
        assertEquals("Dan", title(list, 0));
        assertEquals("", title(list, 1));
    }

    @Test
    public void belowApi21SwipeAndClearRemoveUntaggedNotifications() {
        post(CHAT, 1, "Amy", "hello", "Amy: hello");
        post(CHAT, 2, "Bob", "hi", "Bob: hi");
        DialogMessageInfo dialog = open();
        ListView list = list(dialog);
        // SDK_INT is forced to 19 for this block; finally sets it to 35 so the following tests do
        // not run as API 19.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            swipe(list, 0, 0.6f, 600);
            assertEquals(1, Utility.notificationList.size());
            dialog.findViewById(R.id.clear_textview).performClick();
            assertTrue(Utility.notificationList.isEmpty());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
