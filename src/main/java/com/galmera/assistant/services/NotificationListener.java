/*
 * Mirrors notifications from packages that Utility.isNotificationPackages accepts into the shared
 * list Utility.notificationList, newest first as MessageInfo entries, and into per-package
 * notification rows of AppInfoDataSource, then broadcasts "onNotificationPosted:" or
 * "onNotificationRemoved:" with the package name. A removal marks matching entries read rather
 * than dropping them and deletes one notification for the package. It clears the package when none
 * of its entries are left unread. WhatsApp and LINE get their own counting rules. A receiver
 * registered in onCreate and unregistered in onDestroy cancels notifications on request.
 */
package com.galmera.assistant.services;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.MessageInfo;
import com.galmera.assistant.utils.Utility;

public class NotificationListener extends NotificationListenerService {
	
	SharedPreferences sharedPrefs;
	CancelNotificationReceiver cancelNotificationReceiver;
	
	/**
	 * Counts LINE posts in a row; a post from any other selected package resets it to zero.
	 */
	int lineCount = 0;
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		cancelNotificationReceiver = new CancelNotificationReceiver();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.galmera.assistant.ActionCancelNotification");
		// only senders holding this app's signature permission, i.e. this app, reach the receiver
		registerReceiver(cancelNotificationReceiver,filter,"com.galmera.assistant.permission.CANCEL_NOTIFICATION",null);
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		unregisterReceiver(cancelNotificationReceiver);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {		
		
		if (Utility.isNotificationPackages(this,sbn.getPackageName())) {
		
			Bundle extras = sbn.getNotification().extras;
			String title = extras.getString(Notification.EXTRA_TITLE);
			CharSequence textSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
			// The text may be styled, so it is read as a CharSequence and turned into a String,
			// staying null when absent.
			String text = textSequence != null ? textSequence.toString() : null;
			String sub_text = extras.getString(Notification.EXTRA_SUB_TEXT);
			String summary_text = extras.getString(Notification.EXTRA_SUMMARY_TEXT);
			Log.d("###", "NotificationListener PostedID : title=" + title + 
					" text=" + text + " sub_text=" + sub_text + " summary_text=" + summary_text);

			// replace an earlier notification with the same package, tag and id, except for LINE
			for (int i=0;i<Utility.notificationList.size();i++) {
				
				StatusBarNotification statusBN = Utility.notificationList.get(i).getStatusBarNotification();
				if (statusBN.getId() == sbn.getId() && statusBN.getPackageName().equals(sbn.getPackageName())
						&& TextUtils.equals(statusBN.getTag(), sbn.getTag())) {
					
					// A LINE post keeps the earlier entry, so the list can hold several LINE
					// entries with the same package, tag and id.
					if (!sbn.getPackageName().equals("jp.naver.line.android"))
						Utility.notificationList.remove(i);
					
					// Only the first match, which is the newest, is handled.
					break;
				}
			}
			
            AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
			appInfoDataSource.open();
            if (sbn.getPackageName().equals("com.whatsapp")) {
            	
            	// A WhatsApp post is counted only when it carries ticker text.
            	if (sbn.getNotification().tickerText != null)
            		appInfoDataSource.insertNotification(sbn.getPackageName());        	
            } else if (sbn.getPackageName().equals("jp.naver.line.android")) {            				

				// only every second LINE notification is counted
				lineCount++;
            	// After a reset, posts 1, 3 and 5 are counted and posts 2 and 4 are not.
            	if (lineCount % 2 ==1)
            		appInfoDataSource.insertNotification(sbn.getPackageName());
            } else {
            	
            	lineCount = 0;
            	appInfoDataSource.insertNotification(sbn.getPackageName());
            }
            
            appInfoDataSource.close();		
            
			MessageInfo messageInfo = new MessageInfo(sbn);		
			// Inserting at index 0 keeps the newest entry first, which is the first one the loops
			// here match.
			Utility.notificationList.add(0, messageInfo);
			
			Log.d("###", "NotificationListener.size() onNotificationPosted = " + Utility.notificationList.size());	
			
			Intent i = new Intent("com.aircommands.pro.NOTIFICATION_LISTENER");
			i.putExtra("notification_event","onNotificationPosted:" + sbn.getPackageName());
			sendBroadcast(i);
		}
		else {
		
			Log.d("###", "NotificationListener PostedID Ignored");
		}
	}

	@Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

		 String packageName = sbn.getPackageName(); 
		 
		 if (Utility.isNotificationPackages(this,packageName)) {
			 
			 Log.d("###", "NotificationListener RemovedID :" + sbn.getId() +" "+sbn.getNotification().tickerText +" " + sbn.getPackageName());
	         
			 // Stays true only if the second loop finds no unread entry of this package.
			 boolean packageIsClear = true;

			 for (int i=0;i<Utility.notificationList.size(); i++) {
				 
				 StatusBarNotification currentNotification = Utility.notificationList.get(i).getStatusBarNotification();
				 if (currentNotification.getId() == sbn.getId() && currentNotification.getPackageName().equals(packageName)
						 && TextUtils.equals(currentNotification.getTag(), sbn.getTag())) {
					 
					 // Entries are marked read, not removed, so the package's unread state is
					 // judged from the list below.
					 Utility.notificationList.get(i).setIsRead(true);
					 
					 // for LINE, mark all notifications with the same title as read
					 if (Utility.notificationList.get(i).getStatusBarNotification().getPackageName().equals("jp.naver.line.android")) {
						 
						 for (int j=0;j<Utility.notificationList.size(); j++) {
						 
							 if (Utility.notificationList.get(j).getStatusBarNotification().getPackageName().equals("jp.naver.line.android")) {
								 
								 Bundle extras1 = Utility.notificationList.get(i).getStatusBarNotification().getNotification().extras;
								 Bundle extras2 = Utility.notificationList.get(j).getStatusBarNotification().getNotification().extras;
								 // TextUtils.equals treats two missing titles as equal, so
								 // untitled LINE entries are all marked read together.
								 if (TextUtils.equals(extras1.getCharSequence(Notification.EXTRA_TITLE), extras2.getCharSequence(Notification.EXTRA_TITLE)))
									 Utility.notificationList.get(j).setIsRead(true);
							 }
						 }
					 } 
					 
					 break;
				 }
			 }
			
			 for (int i=0;i<Utility.notificationList.size(); i++) {
				 
				 if (Utility.notificationList.get(i).getStatusBarNotification().getPackageName().equals(packageName)) {
					 
					 if (!Utility.notificationList.get(i).isRead())
						 packageIsClear = false;
				 }
			 }
			    
			 Log.d("###", "NotificationListener.size Removed = " + Utility.notificationList.size());
						
	         // One notification is deleted for the package on every removal, even when no list
	         // entry matched.
	         if (!packageName.isEmpty()) {
	        	 	 
				 AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
				 appInfoDataSource.open();
				 appInfoDataSource.deleteNotification(packageName);
				 appInfoDataSource.close();
			 }
			 
			// When every entry of the package is read, its notification record is cleared.
			if (packageIsClear) {
	        	
				AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
				appInfoDataSource.open();
				appInfoDataSource.clearNotification(packageName);
				appInfoDataSource.close();
			}
			
			// An empty list also triggers clearNotification with an empty package name.
			if (Utility.notificationList.size() == 0) {  
				
				AppInfoDataSource appInfoDataSource = new AppInfoDataSource(this);
				appInfoDataSource.open();
				appInfoDataSource.clearNotification("");
				appInfoDataSource.close();
				
			}
	             
			 Intent i = new Intent("com.aircommands.pro.NOTIFICATION_LISTENER");
			 i.putExtra("notification_event","onNotificationRemoved:" + packageName);
			 sendBroadcast(i);
		 }
     }
	
	/**
	 * Handles cancel requests sent under the permission given at registration, calling the
	 * enclosing service's cancelNotification.
	 */
	class CancelNotificationReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("com.galmera.assistant.ActionCancelNotification")) {

				// Before Lollipop a notification is cancelled by package, tag and id, with id 0
				// when the extra is missing; from Lollipop on it is cancelled by its key.
				if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
					
					String packageName = intent.getStringExtra("packageName");
					String tag = intent.getStringExtra("tag");
					int id = intent.getIntExtra("id",0);
					
					Log.d("Panda", "NotificationListener Cancel = " + packageName + " " + tag + " " + id);
					
					cancelNotification(packageName,tag,id);
				}
				else {
					
					String key = intent.getStringExtra("key");
					
					Log.d("Panda", "NotificationListener Cancel = " + key);
					
					cancelNotification(key);
				}

			}
		}
	}	
}
