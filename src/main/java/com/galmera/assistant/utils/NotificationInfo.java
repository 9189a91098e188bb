/*
 * Pairs a package name with an int count in a mutable holder with no validation; the fields are
 * package-private, so code in the same package can read or change them without the accessors.
 */
package com.galmera.assistant.utils;

public class NotificationInfo {
    String notificationPackage;
    int notificationNumber;

    public NotificationInfo(String notificationPackage,int notificationNumber)
    {
        this.notificationPackage = notificationPackage;
        this.notificationNumber = notificationNumber;
    }

    public int getNotificationNumber() {
        return notificationNumber;
    }

    public String getNotificationPackage() {
        return notificationPackage;
    }

    public void setNotificationNumber(int notificationNumber) {
        this.notificationNumber = notificationNumber;
    }

    public void setNotificationPackage(String notificationPackage) {
        this.notificationPackage = notificationPackage;
    }
}
