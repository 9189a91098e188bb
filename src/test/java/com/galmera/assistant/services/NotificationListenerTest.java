/*
 * Drives NotificationListener under Robolectric with three chosen packages, which are stored in
 * preferences before the service is created. Each test checks three outputs: the per-package
 * counts read back through AppInfoDataSource, the static Utility.notificationList of posted
 * entries, and the broadcasts the listener sends. Tests post through the post helper, which makes
 * a notification active before handing it to onNotificationPosted, then remove or cancel it and
 * inspect the results. The static list is cleared before and after every test because it outlives
 * each service instance.
 */
package com.galmera.assistant.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.galmera.assistant.R;
import com.galmera.assistant.StoredApps;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.NotificationInfo;
import com.galmera.assistant.utils.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Notification tracking: the listener counts, lists, marks read and cancels chosen apps' notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationListenerTest {
    /**
     * Packages the setup marks as chosen; notifications from any other package must be ignored.
     */
    static final String CHAT = "com.example.chat", LINE = "jp.naver.line.android", WHATSAPP = "com.whatsapp";

    Application app;
    NotificationListener listener;

    @Before
    public void setUp() {
        Utility.notificationList.clear(); // a fresh process: the list is static
        app = RuntimeEnvironment.getApplication();
        // Each package is followed by a semicolon, and the value is committed synchronously before
        // the service is created below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Utility.definedNotificationPackages, CHAT + ";" + LINE + ";" + WHATSAPP + ";").commit();
        listener = Robolectric.buildService(NotificationListener.class).create().get();
    }

    @After
    public void tearDown() {
        Utility.notificationList.clear();
    }

    /**
     * Shorthand post with the fixed text "hello" and no content intent.
     */
    static StatusBarNotification post(NotificationListener listener, String pkg, int id, String title, String ticker) {
        return post(listener, pkg, id, title, "hello", ticker, null);
    }

    /** Posts as the system does: the notification becomes active, then the listener hears of it. */
    public static StatusBarNotification post(NotificationListener listener, String pkg, int id, String title,
            String text, String ticker, PendingIntent contentIntent) {
        Notification n = new Notification.Builder(listener).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
                .setContentText(text).setTicker(ticker).setContentIntent(contentIntent).build();
        // The shadow adds the notification to the listener's active set, so getActiveNotifications
        // returns it and a later cancel has something to remove.
        shadowOf(listener).addActiveNotification(pkg, id, n);
        StatusBarNotification[] active = listener.getActiveNotifications();
        // The last active entry is the one just added, so the listener is handed the same key that
        // the cancel tests send back.
        StatusBarNotification sbn = active[active.length - 1];
        listener.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * Reads the stored per-package counts, opening and closing the data source around the one
     * query.
     */
    List<NotificationInfo> counts() {
        AppInfoDataSource ds = new AppInfoDataSource(app);
        ds.open();
        List<NotificationInfo> list = ds.getNotificationList();
        ds.close();
        return list;
    }

    /**
     * Returns the stored count for pkg, or 0 when the package has no row, so a cleared count and
     * an absent package read the same.
     */
    int count(String pkg) {
        for (NotificationInfo info : counts())
            if (info.getNotificationPackage().equals(pkg)) return info.getNotificationNumber();
        return 0;
    }

    /**
     * The most recent broadcast the application sent, or null when none was sent.
     */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void chosenAppNotificationIsCountedListedMarkedReadOnRemovalAndCancelled() {
        // After one post: a count of 1, one list entry, and a posted event that names the package.
        StatusBarNotification sbn = post(listener, CHAT, 7, "Amy", "Amy: hello");
        assertEquals(1, count(CHAT));
        assertEquals(1, Utility.notificationList.size());
        assertEquals("Amy", Utility.notificationList.get(0).getStatusBarNotification().getNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("onNotificationPosted:" + CHAT, lastBroadcast().getStringExtra("notification_event"));

        // Removal marks the entry read but keeps it listed; with no unread entry left, the
        // package's count row disappears entirely.
        listener.onNotificationRemoved(sbn);
        assertTrue(Utility.notificationList.get(0).isRead());
        assertTrue(counts().isEmpty());
        assertEquals("onNotificationRemoved:" + CHAT, lastBroadcast().getStringExtra("notification_event"));

        // The cancel action carries the notification key, and the main looper must be idled before
        // the listener's receiver gets it and cancels the active notification.
        app.sendBroadcast(new Intent("com.galmera.assistant.ActionCancelNotification").putExtra("key", sbn.getKey()));
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.getActiveNotifications().length);
    }

    @Test
    public void notificationsOfAppsNotChosenAreIgnored() {
        // Counts the broadcasts sent before posting, so the equality at the end shows that the
        // ignored package caused none.
        int sent = shadowOf(app).getBroadcastIntents().size();
        StatusBarNotification sbn = post(listener, "com.example.other", 1, "Bob", "Bob: hi");
        listener.onNotificationRemoved(sbn);
        assertTrue(counts().isEmpty());
        assertTrue(Utility.notificationList.isEmpty());
        assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void sameIdReplacesEarlierEntryAndWhatsAppCountsOnlyWithTicker() {
        // Two posts with id 1 leave one list entry but a count of 2, so each post is counted even
        // when it replaces an entry.
        post(listener, CHAT, 1, "Amy", "Amy: 1");
        post(listener, CHAT, 1, "Amy", "Amy: 2");
        assertEquals(1, Utility.notificationList.size());
        assertEquals(2, count(CHAT));

        // A WHATSAPP post without a ticker is listed but not counted, while one with a ticker is
        // counted; the list ends with one CHAT entry and two WHATSAPP entries, 3 in all.
        post(listener, WHATSAPP, 2, "Cat", null);
        assertEquals(0, count(WHATSAPP));
        post(listener, WHATSAPP, 3, "Cat", "Cat: hi");
        assertEquals(1, count(WHATSAPP));
        assertEquals(3, Utility.notificationList.size());
    }

    @Test
    public void lineIsCountedEverySecondPostKeepsSameIdAndRemovalReadsSameTitle() {
        // For LINE, a second post with the same id 5 adds an entry instead of replacing one, so
        // three posts give three entries but a count of 2.
        StatusBarNotification first = post(listener, LINE, 5, "Dan", "Dan: 1");
        post(listener, LINE, 5, "Dan", "Dan: 2");
        post(listener, LINE, 6, "Eve", "Eve: 1");
        assertEquals(3, Utility.notificationList.size());
        assertEquals(2, count(LINE));

        post(listener, CHAT, 9, "Amy", "Amy: 1");
        // A fourth LINE post, after an unrelated CHAT post, lifts the LINE count to 3.
        post(listener, LINE, 8, "Dan", "Dan: 3");
        assertEquals(3, count(LINE));

        // Removing one Dan post marks each LINE entry titled Dan as read, here three of them (ids
        // 5, 5 and 8). Eve and the CHAT entry stay unread, and the count falls from 3 to 2.
        listener.onNotificationRemoved(first);
        int read = 0;
        for (int i = 0; i < Utility.notificationList.size(); i++) {
            StatusBarNotification s = Utility.notificationList.get(i).getStatusBarNotification();
            boolean dan = s.getPackageName().equals(LINE) && "Dan".equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE));
            assertEquals(dan, Utility.notificationList.get(i).isRead());
            if (dan) read++;
        }
        assertEquals(3, read);
        assertEquals(2, count(LINE));
    }

    @Test
    public void countClearsOnlyWhenNoUnreadNotificationOfThePackageIsLeft() {
        // The list keeps newest first, so after these posts index 0 holds the WHATSAPP entry.
        StatusBarNotification a = post(listener, CHAT, 1, "Amy", "Amy: 1");
        StatusBarNotification b = post(listener, CHAT, 2, "Bob", "Bob: 1");
        post(listener, WHATSAPP, 3, "Cat", "Cat: 1");

        // Removing one of two unread CHAT entries leaves the count at 1; only the second removal
        // drops it to 0, and the WHATSAPP count and entry stay untouched.
        listener.onNotificationRemoved(a);
        assertEquals(1, count(CHAT));
        listener.onNotificationRemoved(b);
        assertEquals(0, count(CHAT));
        assertEquals(1, count(WHATSAPP));
        assertFalse(Utility.notificationList.get(0).isRead());
    }

    @Test
    public void sameIdOfAnotherAppOrTagIsKeptAndOnlyTheRemovedEntryIsRead() {
        StatusBarNotification chat = post(listener, CHAT, 4, "Amy", "Amy: 1");
        post(listener, WHATSAPP, 4, "Cat", "Cat: 1");
        // Built directly rather than through post: same package and id 4 as the first CHAT post
        // but with tag "b", and never made active.
        Notification n = new Notification.Builder(listener).setContentTitle("Bob").build();
        listener.onNotificationPosted(new StatusBarNotification(CHAT, CHAT, 4, "b", Process.myUid(), 0, 0, n, Process.myUserHandle(), 0));
        // Entries that differ only by package or by tag are all kept, 3 in total and newest first,
        // so the first CHAT post sits at index 2 and is the only one marked read.
        assertEquals(3, Utility.notificationList.size());
        listener.onNotificationRemoved(chat);
        assertFalse(Utility.notificationList.get(0).isRead());
        assertFalse(Utility.notificationList.get(1).isRead());
        assertTrue(Utility.notificationList.get(2).isRead());
    }

    @Test
    public void lineWithoutTitleIsMarkedReadOnRemoval() {
        // A LINE notification with a null title is still marked read when it is removed.
        StatusBarNotification sbn = post(listener, LINE, 5, null, "x");
        listener.onNotificationRemoved(sbn);
        assertTrue(Utility.notificationList.get(0).isRead());
    }

    @Test
    public void onlyThisAppCanCancelThroughTheListener() throws Exception {
        StatusBarNotification sbn = post(listener, CHAT, 7, "Amy", "Amy: hello");
        // StoredApps.install registers another package so that a context for it can be created
        // below.
        StoredApps.install("com.example.other", "Other", false, null);
        Intent cancel = new Intent("com.galmera.assistant.ActionCancelNotification").putExtra("key", sbn.getKey());
        // A cancel sent from another package's context leaves the notification active, while the
        // same intent sent by the app itself cancels it.
        app.createPackageContext("com.example.other", 0).sendBroadcast(cancel);
        ShadowLooper.idleMainLooper();
        assertEquals(1, listener.getActiveNotifications().length);
        app.sendBroadcast(cancel);
        ShadowLooper.idleMainLooper();
        assertEquals(0, listener.getActiveNotifications().length);
    }
}
