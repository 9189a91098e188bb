/*
 * Starts ProcessMonitorService with galleryPackage set in preferences, inserts rows into the
 * MediaStore image and video tables and notifies their URIs. Each newer item must add one to the
 * gallery package's count in the notification list of AppInfoDataSource and send a
 * NOTIFICATION_LISTENER broadcast whose event is onNotificationPosted with the package. A change
 * with nothing new must count and send nothing.
 */
package com.galmera.assistant.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.NotificationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Media observer: a new photo or video counts as a notification of the gallery app. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentObserverTest {
    static final String GALLERY = "com.example.gallery";
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI, VIDEO = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    Application app;
    ContentResolver resolver;
    ServiceController<ProcessMonitorService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("galleryPackage", GALLERY).commit();
        // The service is created and started, with no flags and start id 1, before any media
        // change is made.
        service = Robolectric.buildService(ProcessMonitorService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        // Each test's service is destroyed, so the next test starts from a new one.
        service.destroy();
    }

    void add(Uri table, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "m");
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        resolver.insert(table, values);
    }

    void changed(Uri table) {
        // Notifying the table URI is what reaches the observer, and idling runs anything it
        // posted.
        resolver.notifyChange(table, null);
        ShadowLooper.idleMainLooper();
    }

    List<Intent> listenerBroadcasts() {
        List<Intent> sent = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.aircommands.pro.NOTIFICATION_LISTENER".equals(intent.getAction())) sent.add(intent);
        return sent;
    }

    /**
     * Reads the stored notification list and returns the gallery package's count, or 0 when the
     * package has no entry.
     */
    int galleryCount() {
        AppInfoDataSource ds = new AppInfoDataSource(app);
        ds.open();
        List<NotificationInfo> list = ds.getNotificationList();
        ds.close();
        for (NotificationInfo info : list)
            if (info.getNotificationPackage().equals(GALLERY)) return info.getNotificationNumber();
        return 0;
    }

    @Test
    public void newPhotoCountsAsGalleryNotificationAndIsBroadcast() {
        add(IMAGES, "image/jpeg");
        changed(IMAGES);
        assertEquals(1, galleryCount());
        List<Intent> sent = listenerBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("onNotificationPosted:" + GALLERY, sent.get(0).getStringExtra("notification_event"));
    }

    @Test
    public void onlyANewerPhotoOrVideoCountsAndIdsCompareAsNumbers() {
        // A change with no rows counts nothing and sends nothing.
        changed(IMAGES);
        assertEquals(0, galleryCount());
        assertEquals(0, listenerBroadcasts().size());

        for (int i = 0; i < 9; i++) add(IMAGES, "image/jpeg");
        changed(IMAGES);
        // A second change with no new rows leaves the count at 1, so nine images added at once
        // count as one.
        changed(IMAGES);
        assertEquals(1, galleryCount());

        add(VIDEO, "video/mp4");
        changed(VIDEO);
        assertEquals(2, galleryCount());
        // The tenth image, after the video, must still count; as the test name says, ids are
        // compared as numbers.
        add(IMAGES, "image/jpeg");
        changed(IMAGES);
        assertEquals(3, galleryCount());
    }
}
