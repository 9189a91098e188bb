/*
 * Pairs a package name with a long time value in a mutable holder with no validation; the
 * package-private fields can also be read or changed directly by code in the same package.
 */
package com.galmera.assistant.utils;

public class RemovedAppInfo {
    String appPackage;
    long appRemovedTime;

    public RemovedAppInfo(String appPackage,long appRemovedTime)
    {
        this.appPackage = appPackage;
        this.appRemovedTime = appRemovedTime;
    }
    public long getAppRemovedTime() {
        return appRemovedTime;
    }
    public String getAppPackage() {
        return appPackage;
    }
    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public void setAppRemovedTime(long appRemovedTime) {
        this.appRemovedTime = appRemovedTime;
    }

}
