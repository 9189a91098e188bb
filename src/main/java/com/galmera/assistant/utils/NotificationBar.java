/*
 * Keeps one ongoing, non-dismissable status-bar notification with a custom layout of five tap
 * regions, and updates its icons and labels from broadcasts. The constructor registers an inner
 * receiver for three app-defined actions plus battery changes; buildNotification creates the
 * Notification and its RemoteViews; the receiver then edits those RemoteViews and reposts them
 * under id 598. The Notification, its contentView and the NotificationManager are state shared by
 * the public methods and the receiver. The intended order is to construct, call buildNotification,
 * let updates arrive, and call cancelNotification last, since that call also unregisters the
 * receiver.
 */
package com.galmera.assistant.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.galmera.assistant.AppManagerActivity;
import com.galmera.assistant.BoostManagerActivity;
import com.galmera.assistant.DialogPanda;
import com.galmera.assistant.FlashlightActivity;
import com.galmera.assistant.R;

public class NotificationBar {


    /**
     * Used for system services, resources, PendingIntents and receiver registration for the whole
     * life of the object.
     */
    private Context context;
    private boolean showed;
    /**
     * Null until buildNotification runs; each update method edits its contentView in place and
     * reposts it.
     */
    private Notification notification;
    private NotificationCompat.Builder notifyBuilder;
    private NotificationManager notificationManager;
    /**
     * Registered in the constructor and unregistered only in cancelNotification.
     */
    private FlashLightReceiver flashLightReceiver;

    public NotificationBar(Context context,String[] notificationArray) {
        this.context = context;
        showed = false;

        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        flashLightReceiver = new FlashLightReceiver();

        // Only these four actions reach onReceive, which dispatches on the action string.
        IntentFilter intentFilter = new IntentFilter("com.aircommands.pro.ActionFlashlightOn");
        intentFilter.addAction("com.aircommands.pro.ActionFlashlightOff");
        intentFilter.addAction("com.aircommands.pro.ActionMemoryUsage");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);


        this.context.registerReceiver(flashLightReceiver,intentFilter);
    }

    public boolean isShowed()
    {
        return showed;
    }
    public void cancelNotification() {
        // Every notify call here uses 598, so cancelling that id removes the single entry the
        // updates keep replacing.
        notificationManager.cancel(598);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // method is meant to be called once per instance.
        context.unregisterReceiver(flashLightReceiver);
        showed = false;
    }
    public void buildNotification() {
        context.getPackageManager();
        PreferenceManager.getDefaultSharedPreferences(context);

        Intent showIntent = new Intent();
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notifyBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentIntent(pIntent)
                .setContentText("Powered by Example Developers")
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.panda_120x120);

        notification = notifyBuilder.build();
        // Both flags are OR-ed into the built flags, so the entry is listed as ongoing and is not
        // removed by clear-all.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The custom layout replaces the standard view, so every region and icon edited later
        // lives in R.layout.notification_bar.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_bar);
        notification.contentView = contentView;

        Intent intent1 = new Intent(context, BoostManagerActivity.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each PendingIntent gets its own request code, 1 to 5 here after 0 above, so creating one
        // does not overwrite another; FLAG_CANCEL_CURRENT replaces an earlier PendingIntent with
        // the same code on each build.
        PendingIntent contentIntent1 = PendingIntent.getActivity(context, 1, intent1, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.contentView.setOnClickPendingIntent(R.id.layout1, contentIntent1);

        // Opens the system battery usage screen rather than an activity of this app.
        Intent intent2 = new Intent(android.content.Intent.ACTION_POWER_USAGE_SUMMARY);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent2 = PendingIntent.getActivity(context, 2, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.layout2, contentIntent2);

        Intent intent3 = new Intent(context, DialogPanda.class);
        intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent3 = PendingIntent.getActivity(context, 3, intent3, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.layout3, contentIntent3);

        Intent intent4 = new Intent(context, AppManagerActivity.class);
        intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent4 = PendingIntent.getActivity(context, 4, intent4, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.layout4_1, contentIntent4);

        Intent intent5 = new Intent(context, FlashlightActivity.class);
        intent5.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike the others, the flashlight entry uses FLAG_UPDATE_CURRENT, which keeps an
        // existing PendingIntent and updates its extras instead of cancelling it.
        PendingIntent contentIntent5 = PendingIntent.getActivity(context, 5, intent5, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.layout5, contentIntent5);
    }

    public Notification getNotification() {
        return notification;
    }

    public void turnOnFlashlight() {
        // Needs buildNotification to have run, since notification is used without a check; swaps
        // the torch icon and reposts under id 598.
        notification.contentView.setImageViewResource(R.id.snBtn5, R.drawable.notification_flashlight_on);
        notificationManager.notify(598, notification);
    }

    public void turnOffFlashlight() {
        notification.contentView.setImageViewResource(R.id.snBtn5, R.drawable.notification_flashlight_off);
        notificationManager.notify(598, notification);
    }

    private void refreshMemoryUsagePercent()
    {
        // Unlike the flashlight and battery updates, this one returns quietly when the
        // notification has not been built yet.
        if (notificationManager == null || notification==null) {
            return;
        }
        // The value is truncated to int, and 75 or more picks the yellow boost icon: 80 shows
        // yellow with "80%", while 74 shows the normal icon.
        int percent = (int)Utility.getMemoryPercent(context);
        if (percent >= 75) {

            notification.contentView.setImageViewResource(R.id.snBtn1, R.drawable.notification_boost_yellow);
        } else {
            notification.contentView.setImageViewResource(R.id.snBtn1, R.drawable.notification_boost);
        }
        notification.contentView.setTextViewText(R.id.boost_textview, percent+"%");
        notificationManager.notify(598, notification);
    }

    private void refreshBatteryPercent(int batteryPercent,int status)
    {
        // Edits only the RemoteViews and posts nothing; the changes appear the next time the
        // notification is posted, for example by a flashlight or memory update.
        notification.contentView.setTextViewText(R.id.battery_percent_textview, batteryPercent+"%");
        // Only BATTERY_STATUS_CHARGING shows the charging image and the eating icon; full,
        // discharging and the 0 default all take the else branch.
        if (status == BatteryManager.BATTERY_STATUS_CHARGING){
            notification.contentView.setViewVisibility(R.id.charging_imageview, View.VISIBLE);
            notification.contentView.setImageViewResource(R.id.snBtn3, R.drawable.panda_eating_120x120);
        }
        else {
            notification.contentView.setViewVisibility(R.id.charging_imageview, View.GONE);
            notification.contentView.setImageViewResource(R.id.snBtn3, R.drawable.panda_120x120);
        }

        // progress value shown in the bar is offset from the real level, with a minimum
        int displayPercent=batteryPercent-7;
        // Worked values: 50% gives 43, 12% gives 5 which is raised to 7, and 3% gives -4 which is
        // raised to 7, so the bar never shows less than 7 of 100.
        if (displayPercent<7)
        {
            displayPercent=7;
        }

        // The real percent, not the display value, picks which of the four bars is shown: 40 and
        // up uses bar 1, 30 to 39 bar 2, 10 to 29 bar 3, below 10 bar 4; exactly one stays
        // visible, so 35% shows bar 2 at 28.
        if (batteryPercent>=40) {
            notification.contentView.setProgressBar(R.id.battery_progressbar1, 100, displayPercent, false);

            notification.contentView.setViewVisibility(R.id.battery_progressbar1, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar2, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar3, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar4, View.GONE);
        }
        else if (batteryPercent>=30) {
            notification.contentView.setProgressBar(R.id.battery_progressbar2, 100, displayPercent, false);

            notification.contentView.setViewVisibility(R.id.battery_progressbar1, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar2, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar3, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar4, View.GONE);
        }
        else if (batteryPercent>=10) {
            notification.contentView.setProgressBar(R.id.battery_progressbar3, 100, displayPercent, false);

            notification.contentView.setViewVisibility(R.id.battery_progressbar1, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar2, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar3, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar4, View.GONE);
        }
        else {
            notification.contentView.setProgressBar(R.id.battery_progressbar4, 100, displayPercent, false);

            notification.contentView.setViewVisibility(R.id.battery_progressbar1, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar2, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar3, View.GONE);
            notification.contentView.setViewVisibility(R.id.battery_progressbar4, View.VISIBLE);
        }
    }
    private class FlashLightReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.aircommands.pro.ActionFlashlightOn")) {
                turnOnFlashlight();
            }
            if (intent.getAction().equals("com.aircommands.pro.ActionFlashlightOff")) {
                turnOffFlashlight();
            }
            if (intent.getAction().equals("com.aircommands.pro.ActionMemoryUsage")) {
                refreshMemoryUsagePercent();
            }
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // "level" and "scale" are the battery extras; a missing one reads as 0 before
                // Utility.getBatteryPercent combines them.
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 0);

                int batteryPercent = Utility.getBatteryPercent(level,scale);
                // A missing status reads as 0, which refreshBatteryPercent treats as not charging.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

                refreshBatteryPercent(batteryPercent,status);
            }
        }
    }
}
