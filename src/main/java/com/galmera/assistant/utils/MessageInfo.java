package com.galmera.assistant.utils;

import android.service.notification.StatusBarNotification;

/**
 * One posted notification held in Utility.notificationList, with a read flag (false at first) and
 * a count of merged notifications (1 at first).
 */
public class MessageInfo {
    StatusBarNotification statusBarNotification;
    boolean isRead = false;
    int number = 1;

    public MessageInfo(StatusBarNotification statusBarNotification)
    {
        this.statusBarNotification = statusBarNotification;
    }

    public StatusBarNotification getStatusBarNotification() {
        return statusBarNotification;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
