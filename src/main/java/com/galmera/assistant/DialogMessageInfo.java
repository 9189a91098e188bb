/*
 * Shows the notifications held in Utility.notificationList as a swipe-dismissable list in a
 * title-less window. updateNotificationData rebuilds the local statusBarNotificationList from that
 * shared list. It drops repeated entries and folds same-titled entries of one package into a
 * counted row, and MessageListAdapter draws that local list. Tapping, swiping or clearing all
 * broadcasts ActionCancelNotification for the affected entries and removes them from the shared
 * list. The receiver registered in onCreate then rebuilds the view whenever the listener broadcast
 * arrives, and the activity finishes itself once the local list is empty.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmera.assistant.utils.MessageInfo;
import com.galmera.assistant.utils.SwipeDismissListViewTouchListener;
import com.galmera.assistant.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class DialogMessageInfo extends Activity{
    
    /**
     * Action of every cancel request sent from here; the target notification is described either
     * by a "key" extra or by "packageName", "tag" and "id" extras, depending on the platform
     * release.
     */
    private static final String ActionCancelNotification = "com.galmera.assistant.ActionCancelNotification";
    
	private ListView messageListview;
	private TextView clearTextview;
    private MessageListAdapter messageListAdapter;
    private BroadcastReceiver internalReceiver;
    /**
     * Filtered and merged copy of Utility.notificationList; adapter positions and the indices used
     * by the click and swipe handlers all refer to this list, so it should change only through
     * updateNotificationData or the removals below, each followed by notifyDataSetChanged.
     */
    public List<MessageInfo> statusBarNotificationList = new ArrayList<MessageInfo>();
    
    /**
     * Set once the clear button is tapped and never reset; while true, each listener broadcast
     * that leaves entries in the list triggers another clearANotification, so clearing continues
     * one entry per update.
     */
    private boolean isClearAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message_info);
		
		Window window = getWindow(); 
		// Makes the window span the full width while its height follows the list content.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		messageListview = (ListView) findViewById(R.id.message_listview);
		clearTextview = (TextView) findViewById(R.id.clear_textview);
		
		// Fills the list before the adapter is built; the adapter keeps no copy and reads
		// statusBarNotificationList directly on every call.
		updateNotificationData();
		
		messageListAdapter = new MessageListAdapter();
		
		messageListview.setAdapter(messageListAdapter);
		
		messageListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            	final MessageInfo messageInfo = statusBarNotificationList.get(position);
            	Notification notification = messageInfo.getStatusBarNotification().getNotification();
		           final PendingIntent pendingIntent = notification.contentIntent;
		           if (pendingIntent != null) {
                      // Sending and cancelling are deferred 200 ms on the main looper; messageInfo
                      // is captured here, so the tapped entry is used even if the list is rebuilt
                      // during the delay.
                      Handler mHandler = new Handler();
                      mHandler.postDelayed(new Runnable() {
                      	
                          public void run() {
		                 try {
		                	 Intent fillInIntent = new Intent();
		                	 // The empty fill-in intent adds nothing to the notification's own
		                	 // intent. If send throws CanceledException, the cancel broadcast
		                	 // below is skipped, but the package check after the catch still runs.
		                	 pendingIntent.send(DialogMessageInfo.this, 0, fillInIntent);
		                	 // Below Lollipop the notification is identified by package, tag and
		                	 // id; from Lollipop on it is identified by its key string.
		                	 if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
		                		 Intent intent = new Intent(ActionCancelNotification);
	                  			 intent.putExtra("packageName", messageInfo.getStatusBarNotification().getPackageName());
	                  			 intent.putExtra("tag", messageInfo.getStatusBarNotification().getTag());
	                  			 intent.putExtra("id", messageInfo.getStatusBarNotification().getId());
	                  			 sendBroadcast(intent);
	                  		 } else {
	                  			 String keyValue = messageInfo.getStatusBarNotification().getKey();
	 		 					
	 		 					 Intent intent = new Intent(ActionCancelNotification);
	 		 					 intent.putExtra("key", keyValue);
	 		 					 sendBroadcast(intent);
	                  		 }
		                 } catch (PendingIntent.CanceledException ex) {
		                     ex.printStackTrace();
		                 }
		                 // Packages that Utility lists as not cancellable get an extra clear
		                 // through Utility on top of the broadcast.
		                 if (Utility.isPackagesCantCancelled(messageInfo.getStatusBarNotification().getPackageName())) {
		                	 Utility.clearNotificationPackagesCantCancelled(DialogMessageInfo.this, messageInfo.getStatusBarNotification().getPackageName());
		                 }
                          }
                  }, 200);
               }
            }
        });
		
		
		clearTextview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clear-all mode is switched on before the first entry is removed, so the
				// broadcasts that follow keep clearing until the list is empty.
				isClearAll = true;
				clearANotification();
			}
		});
		
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceivers();
		
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                messageListview,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // Every row may be swiped away.
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        // Positions arrive in descending order, so removing one row never shifts a
                        // row still to be handled; for [4, 1], row 4 goes first and row 1 keeps
                        // its index.
                        for (int position : reverseSortedPositions) {
                        	MessageInfo messageInfo = statusBarNotificationList.get(position);
                        	
                        	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
	                  			 Intent intent = new Intent(ActionCancelNotification);
	                  			 intent.putExtra("packageName", messageInfo.getStatusBarNotification().getPackageName());
	                  			 intent.putExtra("tag", messageInfo.getStatusBarNotification().getTag());
	                  			 intent.putExtra("id", messageInfo.getStatusBarNotification().getId());
	                  			 sendBroadcast(intent);
	                  		 } else {
	                  			 String keyValue = messageInfo.getStatusBarNotification().getKey();
	 		 					
	 		 					 Intent intent = new Intent(ActionCancelNotification);
	 		 					 intent.putExtra("key", keyValue);
	 		 					 sendBroadcast(intent);
	                  		 }
	                        if (Utility.isPackagesCantCancelled(messageInfo.getStatusBarNotification().getPackageName())) {
	                       	 	Utility.clearNotificationPackagesCantCancelled(DialogMessageInfo.this, messageInfo.getStatusBarNotification().getPackageName());
	                        }
	                        
                            // Removes only the first matching shared entry. Below Lollipop it
                            // matches by package, tag (null-safe through TextUtils.equals) and id,
                            // otherwise by key. This must run before the local remove, because the
                            // match reads statusBarNotificationList.get(position).
                            for (int i = 0; i < Utility.notificationList.size(); i++) {
								StatusBarNotification item = Utility.notificationList.get(i).getStatusBarNotification();
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
									if (item.getPackageName().equals(statusBarNotificationList.get(position).getStatusBarNotification().getPackageName())
											&& TextUtils.equals(item.getTag(), statusBarNotificationList.get(position).getStatusBarNotification().getTag())
											&& item.getId() == statusBarNotificationList.get(position).getStatusBarNotification().getId()) {
										Utility.notificationList.remove(i);
										break;
									}
								} else {
									if (item.getKey().equals(statusBarNotificationList.get(position).getStatusBarNotification().getKey())) {
										Utility.notificationList.remove(i);
										break;
									}
								}
							}
                            
                            statusBarNotificationList.remove(position);
                            messageListAdapter.notifyDataSetChanged();
                            
                            // When the last row is gone the activity closes after a 500 ms delay
                            // rather than at once.
                            if (statusBarNotificationList.size() == 0) {
                            	Handler mHandler = new Handler();
                            	mHandler.postDelayed(new Runnable() {
  								 
	 								@Override
	 								public void run() {
	 									finish();
	 								}
 								}, 500);
							}
                        }
                    }
                });
		messageListview.setOnTouchListener(touchListener);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.aircommands.pro.NOTIFICATION_LISTENER");
        internalReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Each listener broadcast rebuilds the list from the shared data, then continues a
                // pending clear-all or closes the window if nothing is left.
                if (intent.getAction().equals("com.aircommands.pro.NOTIFICATION_LISTENER")) {
                	updateNotificationData();
                	messageListAdapter.notifyDataSetChanged();
                	if (statusBarNotificationList.size() > 0 && isClearAll) {
                		clearANotification();
					}
                	if (statusBarNotificationList.size() == 0) {
						finish();
					}
                }
            }
        };
        this.registerReceiver(internalReceiver, intentFilter);
    }
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate through registerReceivers.
        unregisterReceiver(internalReceiver);
    }
	
	public class MessageListAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Count, items and rows are all read live from statusBarNotificationList, so any
			// change to it must be followed by notifyDataSetChanged before the list lays out
			// again.
			return statusBarNotificationList.size();
		}
		
		@Override
		public StatusBarNotification getItem(int position) {
			return statusBarNotificationList.get(position).getStatusBarNotification();
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and convertView is not reused, so each row
			// starts from the layout's defaults.
			View rowView = inflater.inflate(R.layout.row_message, parent, false);
			// Any failure while filling the row is printed and the partly filled row is still
			// returned, so one malformed notification leaves the rest of the list intact.
			try {
				MessageInfo messageInfo = statusBarNotificationList.get(position);
				
				TextView time_textview = (TextView) rowView.findViewById(R.id.time_textview);
				ImageView big_icon = (ImageView) rowView.findViewById(R.id.big_icon_imageview);
				ImageView small_icon = (ImageView) rowView.findViewById(R.id.small_icon_imageview);
				TextView title_textview = (TextView) rowView.findViewById(R.id.title_textview);
				TextView text_textview = (TextView) rowView.findViewById(R.id.text_textview);
				
				long timeStamp = messageInfo.getStatusBarNotification().getPostTime();
				String timeFormat = Utility.getTimeFormat(timeStamp);
				time_textview.setText(timeFormat);
				
				Bundle extras = messageInfo.getStatusBarNotification().getNotification().extras;
				String title_str = extras.getString(Notification.EXTRA_TITLE);
				title_textview.setText(title_str);
				// A merge count above 1 from updateNotificationData is prefixed to the text;
				// number 3 with text "hi" shows "[3]hi". A missing text leaves the field empty.
				if (extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
					String text_str = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
					int num = statusBarNotificationList.get(position).getNumber();
					if (num > 1) {
						text_str = "[" + num + "]" + text_str;
					}
					text_textview.setText(text_str);
				} else {
					text_textview.setText("");
				}
				
				// Unread rows use black and dark gray; read rows are drawn entirely in the mild
				// gray color.
				if (messageInfo.isRead() == false) {
					time_textview.setTextColor(getResources().getColor(R.color.blackColor));
					title_textview.setTextColor(getResources().getColor(R.color.blackColor));
					text_textview.setTextColor(getResources().getColor(R.color.darkGrayColor));
				} else {
					time_textview.setTextColor(getResources().getColor(R.color.mildgrayColor));
					title_textview.setTextColor(getResources().getColor(R.color.mildgrayColor));
					text_textview.setTextColor(getResources().getColor(R.color.mildgrayColor));
				}
				
				Bitmap bitmap = (Bitmap) extras.getParcelable(Notification.EXTRA_LARGE_ICON);
				// The small icon stays hidden unless there is a large-icon bitmap and the posting
				// app's small-icon resource, or the package is in Utility's icon-shown set, which overrides both.
				small_icon.setVisibility(View.INVISIBLE);
				// Without a large-icon bitmap, the posting package's application icon becomes the
				// big icon; if that package can't be found, the big icon keeps its inflated state.
				if (bitmap == null) {
					try {
						String packageName = messageInfo.getStatusBarNotification().getPackageName();
						Drawable drawable = getPackageManager().getApplicationIcon(packageName);
						big_icon.setImageDrawable(drawable);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					big_icon.setImageBitmap(bitmap);
					
					// EXTRA_SMALL_ICON is read as a resource id inside the posting package.
					Drawable smallDrawable = getPackageManager().getDrawable(messageInfo.getStatusBarNotification().getPackageName(), extras.getInt(Notification.EXTRA_SMALL_ICON), null);
					if (smallDrawable != null) {
						small_icon.setVisibility(View.VISIBLE);
						small_icon.setImageDrawable(smallDrawable);
					}
				}
				
				if (Utility.isIconShowedNotificationPackages(messageInfo.getStatusBarNotification().getPackageName())) {
					small_icon.setImageDrawable(Utility.getAppIcon(DialogMessageInfo.this, messageInfo.getStatusBarNotification().getPackageName()));
					small_icon.setVisibility(View.VISIBLE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rowView;
		}
	}
	
	private void updateNotificationData() {
		// Rebuilds from scratch on every call, so entries removed from the shared list disappear
		// here and merge counts are recomputed.
		statusBarNotificationList.clear();
		for (int i = 0; i < Utility.notificationList.size(); i++) {
			MessageInfo messageInfo = Utility.notificationList.get(i);
			// For packages Utility flags as posting duplicates, an entry is skipped when the
			// shared entry just before it has the same package and an equal ticker text. The
			// comparison is with the previous shared entry, not the previous kept one, so A "x", A
			// "x", A "y" keeps the first and third.
			if (Utility.isPackagesWithDuplicateNotifications(messageInfo.getStatusBarNotification().getPackageName())) {
				if (i == 0) {
					statusBarNotificationList.add(messageInfo);
				} else {
					if (messageInfo.getStatusBarNotification().getPackageName().equals(Utility.notificationList.get(i - 1).getStatusBarNotification().getPackageName())) {
						if (!TextUtils.equals(messageInfo.getStatusBarNotification().getNotification().tickerText, Utility.notificationList.get(i - 1).getStatusBarNotification().getNotification().tickerText)) {
							statusBarNotificationList.add(messageInfo);
						}
					} else {
						statusBarNotificationList.add(messageInfo);
					}
				}
			} else {
				statusBarNotificationList.add(messageInfo);
			}
			Bundle extras = messageInfo.getStatusBarNotification().getNotification().extras;
			String title_str = extras.getString(Notification.EXTRA_TITLE);
			
			 Log.d("Panda", "notification = " + messageInfo.getStatusBarNotification().getPackageName() + " "
						+ title_str + " " + extras.getString(Notification.EXTRA_SUB_TEXT) + " "
						+ extras.getString("android.summaryText") + " " + extras.getString("android.people") + " " 
						+ extras.getString(Notification.EXTRA_BIG_TEXT)  + " " + extras.getString("android.infoText") );
		}
		
		// Merge later LINE notifications with the same title into the first unread one
		int firstLinePosition = -1;
		// The anchor is the first unread entry of the hard-coded package; read entries of that
		// package before it are neither merged nor removed.
		for (int i = 0; i < statusBarNotificationList.size(); i++) {
			if (statusBarNotificationList.get(i).getStatusBarNotification().getPackageName().equals("jp.naver.line.android")
					&& statusBarNotificationList.get(i).isRead() == false) {
				firstLinePosition = i;
				break;
			}
		}
		if (firstLinePosition > -1) {
			// The anchor is a shared MessageInfo, so each refresh counts its duplicates from 1 again
			statusBarNotificationList.get(firstLinePosition).setNumber(1);
			List<Integer> lineRemoveList = new ArrayList<Integer>();
			for (int i = firstLinePosition + 1; i < statusBarNotificationList.size(); i++) {
				if (statusBarNotificationList.get(i).getStatusBarNotification().getPackageName().equals("jp.naver.line.android")) {
					String title_line = statusBarNotificationList.get(i).getStatusBarNotification().getNotification().extras.getString(Notification.EXTRA_TITLE);
					String title_firstLine = statusBarNotificationList.get(firstLinePosition).getStatusBarNotification().getNotification().extras.getString(Notification.EXTRA_TITLE);
					// Only non-null titles equal to the anchor's merge. Each unread match raises
					// the anchor's number, and every match, read or not, is queued for removal.
					// For an unread anchor "T" followed by an unread "T" and a read "T", the
					// number becomes 2 and both later rows go.
					if (title_line != null && title_line.equals(title_firstLine)) {
						if (statusBarNotificationList.get(i).isRead() == false) {
							int num = statusBarNotificationList.get(firstLinePosition).getNumber();
							statusBarNotificationList.get(firstLinePosition).setNumber(num + 1);
						}
						
						lineRemoveList.add(i);
					}
				}
			}
			// Indices were collected in ascending order, so removal walks them from the end: for
			// [3, 5], index 5 goes before 3, so 3 still points at the intended entry. position is
			// an int, so List.remove removes by index, not by value.
			for (int i = 0; i < lineRemoveList.size(); i++) {
				int position = lineRemoveList.get(lineRemoveList.size() - 1 - i);
				statusBarNotificationList.remove(position);
			}
		}
	}
	
	/**
	 * Cancels the first row and removes its match from the shared list. A read first row is
	 * dropped locally and the method recurses on the next one. An unread first row stays until the
	 * listener broadcast rebuilds the list, which continues the loop while isClearAll is set.
	 */
	private void clearANotification() {
		if (statusBarNotificationList.size() > 0) {
			MessageInfo messageInfo = statusBarNotificationList.get(0);
           	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
          		 Intent intent = new Intent(ActionCancelNotification);
          		 intent.putExtra("packageName", messageInfo.getStatusBarNotification().getPackageName());
            	 intent.putExtra("tag", messageInfo.getStatusBarNotification().getTag());
          		 intent.putExtra("id", messageInfo.getStatusBarNotification().getId());
            	 sendBroadcast(intent);
             } else {
          		 String keyValue = messageInfo.getStatusBarNotification().getKey();
					
					Intent intent = new Intent(ActionCancelNotification);
					intent.putExtra("key", keyValue);
					sendBroadcast(intent);
          	} 
         	
         	// Same first-match removal as in the swipe handler, keyed by package, tag and id below
         	// Lollipop or by key otherwise.
         	for (int i = 0; i < Utility.notificationList.size(); i++) {
				StatusBarNotification item = Utility.notificationList.get(i).getStatusBarNotification();
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
					if (item.getPackageName().equals(messageInfo.getStatusBarNotification().getPackageName())
							&& TextUtils.equals(item.getTag(), messageInfo.getStatusBarNotification().getTag())
							&& item.getId() == messageInfo.getStatusBarNotification().getId()) {
						Utility.notificationList.remove(i);
						break;
					}
				} else {
					if (item.getKey().equals(messageInfo.getStatusBarNotification().getKey())) {
						Utility.notificationList.remove(i);
						break;
					}
				}
			}
			
			// Recursion depth equals the number of consecutive read rows at the top; removing the
			// last one finishes the activity.
			if (statusBarNotificationList.get(0).isRead() == true) {
				statusBarNotificationList.remove(0);
				messageListAdapter.notifyDataSetChanged();
				
				if (statusBarNotificationList.size() > 0) {
					clearANotification();
				} else {
					finish();
				}
			}
		}
	}
}
