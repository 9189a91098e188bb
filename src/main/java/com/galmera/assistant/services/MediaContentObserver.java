/*
 * Counts new gallery media as notifications for the package stored under "galleryPackage". On a
 * change it compares the newest picture ID, then the newest video ID, with the stored
 * "latestMediaID". For each newer one it records a notification in AppInfoDataSource, sends the
 * same "onNotificationPosted:" broadcast as NotificationListener and stores that ID.
 */
package com.galmera.assistant.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.Utility;

public class MediaContentObserver extends ContentObserver {

    Context context;
    Handler  handler;
    
    public MediaContentObserver(Context context, Handler handler) {
        // ContentObserver delivers onChange through this handler, so the queries and writes below
        // run on its thread.
        super(handler);
        
        this.context = context;
        this.handler = handler;
    }
    
    @Override
    public void onChange(boolean selfChange) {
     
        super.onChange(selfChange);
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String galleryPackage = sharedPrefs.getString("galleryPackage", "");
        
        String previousMediaID = sharedPrefs.getString("latestMediaID", "");
        String latestMediaID = Utility.getRecentPictureID(context);
        
    	// IDs compare as text, character by character, not as numbers; an empty stored ID makes
    	// any non-empty ID newer.
    	if (latestMediaID.compareTo(previousMediaID) > 0) {
    		
            AppInfoDataSource appInfoDataSource = new AppInfoDataSource(context);
            appInfoDataSource.open();
            appInfoDataSource.insertNotification(galleryPackage);  
            appInfoDataSource.close();

    		Intent i = new Intent("com.aircommands.pro.NOTIFICATION_LISTENER");
    		i.putExtra("notification_event","onNotificationPosted:" + galleryPackage);
    		context.sendBroadcast(i);
    		
    		Log.d("Panda", "latestMediaID = " + latestMediaID);

    		sharedPrefs.edit().putString("latestMediaID", latestMediaID).commit();
    		
    	}
          
    	// Pictures and videos share one key, so the value is read again: a video counts only if
    	// its ID is newer than whatever was just stored, including a picture ID saved by the
    	// branch above.
    	previousMediaID = sharedPrefs.getString("latestMediaID", "");
        latestMediaID = Utility.getRecentVideoID(context);
        
    	if (latestMediaID.compareTo(previousMediaID) > 0) {

    		AppInfoDataSource appInfoDataSource = new AppInfoDataSource(context);
            appInfoDataSource.open();
            appInfoDataSource.insertNotification(galleryPackage);  
            appInfoDataSource.close();
            
    		Intent i = new Intent("com.aircommands.pro.NOTIFICATION_LISTENER");
    		i.putExtra("notification_event","onNotificationPosted:" + galleryPackage);
    		context.sendBroadcast(i);

    		Log.d("Panda", "latestMediaID = " + latestMediaID);

    		sharedPrefs.edit().putString("latestMediaID", latestMediaID).commit();
    	}
        	
    }
       
}
