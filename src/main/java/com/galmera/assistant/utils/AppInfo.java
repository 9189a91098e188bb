package com.galmera.assistant.utils;

import android.graphics.drawable.Drawable;

/**
 * One installed app: label, package, version name, date (epoch ms), size (bytes, 0 when unknown)
 * and an icon that is kept in memory only (null until loaded, never stored in the database).
 */
public class AppInfo {
    String appName;
    String appPackage;
    String appVersion;
    long appDate;
    long appSize = 0;
    Drawable appIcon;

    public AppInfo(String appName, String appPackage)
    {
        this.appName = appName;
        this.appPackage = appPackage;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public long getAppDate() {
        return appDate;
    }

    public void setAppDate(long appDate) {
        this.appDate = appDate;
    }

    public long getAppSize() {
        return appSize;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
}
