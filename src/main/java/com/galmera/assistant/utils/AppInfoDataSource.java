package com.galmera.assistant.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own store of installed apps, removed apps and pending notifications per package.
 * Every instance uses one shared SQLiteOpenHelper (and so one database connection), created with
 * the application context, so the main thread, worker threads and services can use it at once.
 * close() only drops this instance's reference; the shared database stays open.
 */
public class AppInfoDataSource {

    private static final String DATABASE_NAME = "appinfo.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_APPS = "apps";
    private static final String TABLE_REMOVED_APPS = "removed_apps";
    private static final String TABLE_NOTIFICATIONS = "notifications";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_PACKAGE = "package";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_VERSION = "version";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_REMOVED_TIME = "removed_time";

    private static final String[] APP_COLUMNS = {
            COLUMN_PACKAGE, COLUMN_NAME, COLUMN_VERSION, COLUMN_DATE, COLUMN_SIZE };

    private static AppInfoHelper sHelper;
    private static Context sHelperContext;

    private Context context;
    private SQLiteDatabase database;

    public AppInfoDataSource(Context context)
    {
        this.context = context;
    }

    /**
     * The one helper of the process, created on first use with the application context (and
     * again only if the application context changes).
     */
    private static synchronized AppInfoHelper getHelper(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (sHelper == null || sHelperContext != appContext) {
            sHelper = new AppInfoHelper(appContext);
            sHelperContext = appContext;
        }
        return sHelper;
    }

    public void open() {
        database = getHelper(context).getWritableDatabase();
    }

    public void close() {
        database = null;
    }

    // ---------------------------------------------------------------- apps

    /** Saves every app in one transaction, replacing any row with the same package. */
    public void saveAppInfoList(List<AppInfo> appInfoList) {
        database.beginTransaction();
        try {
            for (AppInfo appInfo : appInfoList) {
                database.insertWithOnConflict(TABLE_APPS, null, toContentValues(appInfo),
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /** Saves one app, replacing any row with the same package. */
    public void saveAppInfoList(AppInfo appInfo) {
        database.insertWithOnConflict(TABLE_APPS, null, toContentValues(appInfo),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Never null: an unknown package gives an AppInfo whose name and package are "". */
    public AppInfo getAppInfo(String appPackage) {
        AppInfo appInfo = new AppInfo("", "");
        Cursor cursor = database.query(TABLE_APPS, APP_COLUMNS, COLUMN_PACKAGE + " = ?",
                new String[] { appPackage }, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                appInfo = cursorToAppInfo(cursor);
            }
        } finally {
            cursor.close();
        }
        return appInfo;
    }

    /** All stored apps, ordered by name (case-insensitive). */
    public List<AppInfo> getAppInfoList() {
        List<AppInfo> appInfoList = new ArrayList<AppInfo>();
        Cursor cursor = database.query(TABLE_APPS, APP_COLUMNS, null, null, null, null,
                COLUMN_NAME + " COLLATE NOCASE ASC");
        try {
            while (cursor.moveToNext()) {
                appInfoList.add(cursorToAppInfo(cursor));
            }
        } finally {
            cursor.close();
        }
        return appInfoList;
    }

    public void deleteAppInfo(String appPackage) {
        database.delete(TABLE_APPS, COLUMN_PACKAGE + " = ?", new String[] { appPackage });
    }

    /**
     * The stored apps that can play audio: those whose package has an activity for viewing audio
     * or for the music-player action. Ordered by name.
     */
    public List<AppInfo> getMusicAppList(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Set<String> musicPackages = new HashSet<String>();

        List<Intent> intents = new ArrayList<Intent>();
        Intent contentIntent = new Intent(Intent.ACTION_VIEW);
        contentIntent.setDataAndType(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1"), "audio/*");
        intents.add(contentIntent);
        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        fileIntent.setDataAndType(Uri.parse("file:///sdcard/music.mp3"), "audio/*");
        intents.add(fileIntent);
        intents.add(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER));

        for (Intent intent : intents) {
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (resolveInfo.activityInfo != null) {
                    musicPackages.add(resolveInfo.activityInfo.packageName);
                }
            }
        }

        List<AppInfo> musicAppList = new ArrayList<AppInfo>();
        for (AppInfo appInfo : getAppInfoList()) {
            if (musicPackages.contains(appInfo.getAppPackage())) {
                musicAppList.add(appInfo);
            }
        }
        return musicAppList;
    }

    // ---------------------------------------------------------------- removed apps

    public void saveRemovedAppInfoList(RemovedAppInfo removedAppInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, removedAppInfo.getAppPackage());
        values.put(COLUMN_REMOVED_TIME, removedAppInfo.getAppRemovedTime());
        database.insert(TABLE_REMOVED_APPS, null, values);
    }

    /** How many times this package has been recorded as removed (0 = never). */
    public int getRemovedAppInfo(String appPackage) {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_REMOVED_APPS
                + " WHERE " + COLUMN_PACKAGE + " = ?", new String[] { appPackage });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- notifications

    /** Adds one pending notification for the package (one row per notification). */
    public void insertNotification(String notificationPackage) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, notificationPackage);
        database.insert(TABLE_NOTIFICATIONS, null, values);
    }

    /** Removes one pending notification (the most recent) of the package. */
    public void deleteNotification(String notificationPackage) {
        database.delete(TABLE_NOTIFICATIONS, COLUMN_ID + " = (SELECT MAX(" + COLUMN_ID + ") FROM "
                + TABLE_NOTIFICATIONS + " WHERE " + COLUMN_PACKAGE + " = ?)",
                new String[] { notificationPackage });
    }

    /** Removes every pending notification of the package; "" removes those of all packages. */
    public void clearNotification(String notificationPackage) {
        if (notificationPackage.isEmpty()) {
            database.delete(TABLE_NOTIFICATIONS, null, null);
        } else {
            database.delete(TABLE_NOTIFICATIONS, COLUMN_PACKAGE + " = ?",
                    new String[] { notificationPackage });
        }
    }

    public boolean hasNotification() {
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM " + TABLE_NOTIFICATIONS, null);
        try {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * One NotificationInfo(package, pending count) per package, the package with the most recent
     * notification first. The list is a fresh ArrayList the caller may change.
     */
    public List<NotificationInfo> getNotificationList() {
        List<NotificationInfo> notificationInfoList = new ArrayList<NotificationInfo>();
        Cursor cursor = database.rawQuery("SELECT " + COLUMN_PACKAGE + ", COUNT(*) FROM "
                + TABLE_NOTIFICATIONS + " GROUP BY " + COLUMN_PACKAGE
                + " ORDER BY MAX(" + COLUMN_ID + ") DESC", null);
        try {
            while (cursor.moveToNext()) {
                notificationInfoList.add(new NotificationInfo(cursor.getString(0), cursor.getInt(1)));
            }
        } finally {
            cursor.close();
        }
        return notificationInfoList;
    }

    // ---------------------------------------------------------------- helpers

    private ContentValues toContentValues(AppInfo appInfo) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, appInfo.getAppPackage());
        values.put(COLUMN_NAME, appInfo.getAppName());
        values.put(COLUMN_VERSION, appInfo.getAppVersion());
        values.put(COLUMN_DATE, appInfo.getAppDate());
        values.put(COLUMN_SIZE, appInfo.getAppSize());
        return values;
    }

    private AppInfo cursorToAppInfo(Cursor cursor) {
        AppInfo appInfo = new AppInfo(cursor.getString(1), cursor.getString(0));
        appInfo.setAppVersion(cursor.getString(2));
        appInfo.setAppDate(cursor.getLong(3));
        appInfo.setAppSize(cursor.getLong(4));
        return appInfo;
    }

    /** Creates the three tables of the store. */
    private static class AppInfoHelper extends SQLiteOpenHelper {

        AppInfoHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_APPS + " ("
                    + COLUMN_PACKAGE + " TEXT PRIMARY KEY, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_VERSION + " TEXT, "
                    + COLUMN_DATE + " INTEGER, "
                    + COLUMN_SIZE + " INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE " + TABLE_REMOVED_APPS + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PACKAGE + " TEXT, "
                    + COLUMN_REMOVED_TIME + " INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PACKAGE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
