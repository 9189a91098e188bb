/*
 * Keeps a draggable floating button in a system overlay window and changes its image, visibility
 * and animations to match whichever app is in the foreground. A background thread polls the
 * foreground package once a second, records it in shared preferences, and posts it to a
 * main-thread handler. That handler slides the button in over launchers and out elsewhere. Every
 * third cycle the thread also checks memory use and pending notifications and posts to a second
 * handler. Touches drag the button, which snaps to the nearer side on release, and a receiver
 * mirrors headset connections into a preference that the loop reads back.
 */
package com.galmera.assistant.services;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.galmera.assistant.DialogPanda;
import com.galmera.assistant.R;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.NotificationBar;
import com.galmera.assistant.utils.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProcessMonitorService extends Service implements View.OnTouchListener {
	private ImageButton touchImageButton;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Raw touch coordinates taken at ACTION_DOWN; they are only used for logging the slide
	 * distance on ACTION_UP.
	 */
	private float slideX = 0;
	private float slideY = 0;
	private int screenHeight = 0;
	private int screenWidth = 0;
	/**
	 * Becomes true once a move event arrives after the hold time. onTouch returns it, so a plain
	 * tap is not consumed and still reaches the click listener.
	 */
	private boolean movingMode = false;
	/**
	 * Offsets between the finger and the button, captured on the first qualifying move event. Zero
	 * means not yet captured, so both are reset on ACTION_DOWN.
	 */
	private int startMovingDistanceX = 0;
	private int startMovingDistanceY = 0;
	private long onTouchDownTime = 0;
	/**
	 * Milliseconds a touch must last before move events start dragging.
	 */
	private int onTouchMovingTime = 150;
	/**
	 * Counts polling cycles and wraps at 3, so the memory and notification checks run about every
	 * three seconds.
	 */
	private int refreshMemoryPercentFrequency = 0;
	private int previousMemoryPercent = 0;
	/**
	 * Written by the polling thread and read by both handlers on the main thread.
	 */
	private boolean hasNotification = false;
	/**
	 * Remembers whether the previous check found notifications, so the "not displayed" message is
	 * sent only once, on the change from true to false.
	 */
	private boolean preNotification = false;
	SharedPreferences sharedPrefs;
	/**
	 * Volatile because the polling thread reads it in its loop condition while the main thread
	 * writes it in onStartCommand and onDestroy.
	 */
	private volatile boolean isServiceRunning = false;
	/**
	 * Index into every two-entry drawable array below, so it must be 0 or 1. The handler re-reads
	 * it from preferences on each message.
	 */
	private int floatingViewSize = 0;
	/**
	 * Size index whose background was last applied, compared against floatingViewSize so the
	 * background is swapped only when the preference changes.
	 */
	private int preFloatingViewSize = 0;
	boolean headsetPlugged = false;
	private View view;
	/**
	 * Whether view is attached to the window manager. It decides between addView and
	 * updateViewLayout, and whether removeView is needed.
	 */
	private boolean viewAdded;
	private Context context;
	private MediaContentObserver contentObserver;
	/**
	 * Each drawable array holds two entries, chosen by floatingViewSize.
	 */
	private int[] robotFaceWithHeadphone = { R.drawable.panda_headphone_83,
			R.drawable.panda_headphone_125	 };
	private int[] robotFaceEyesOpen = { R.drawable.robot_face_eyes_open66,
			R.drawable.robot_face_eyes_open };
	private int[] robotFaceEyesClose = { R.drawable.robot_face_eyes_close66,
			R.drawable.robot_face_eyes_close };
	private int[] robotMoveRight = { R.drawable.robot_move_right66,
			R.drawable.robot_move_right };
	private int[] robotMoveLeft = { R.drawable.robot_move_left66,
			R.drawable.robot_move_left };
	private int[] handMessage = { R.drawable.hand_message66,
			R.drawable.hand_message };
	private int[] circleTouchSelector = { R.drawable.circle_touch_66_selector,
			R.drawable.circle_touch_selector };
	private List<String> excludedPackagesList;
	ActivityManager activityManager;
	UsageStatsManager usageStatsManager;
	private HeadSetReceiver headSetReceiver;
	/**
	 * Package for which the button always hides; it is read once in onCreate and defaults to the
	 * empty string.
	 */
	private String cameraPackage = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Restores the headset state, button size, side and height saved by earlier runs.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		headsetPlugged = sharedPrefs.getBoolean(
				"com.galmera.assistant.ActionHeadphonePlugged", false);
		floatingViewSize =sharedPrefs.getInt(Utility.floatingViewSize, 0);
		preFloatingViewSize = floatingViewSize;
		excludedPackagesList = new ArrayList<String>(
				Arrays.asList(Utility.excludedPackages));
		// Inflated without a parent because it becomes the root of its own overlay window.
		view = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
		touchImageButton = ((ImageButton) view
				.findViewById(R.id.touch_imagebutton));
		touchImageButton.setBackgroundResource(circleTouchSelector[floatingViewSize]);
		this.windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
		// Overlay window sized to its content, of system-alert type, and not focusable so key
		// input stays with the app underneath.
		this.layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.RGBA_8888);
		// Screen size is captured once here and used by all drag, snap and icon-size calculations.
		Display display = windowManager.getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		Log.i("tag", "screenHeight = " + screenHeight);

		// Zero x puts the button flush against the gravity edge. Gravity carries only a horizontal
		// side, and onTouch treats y as an offset from the vertical middle, hence the subtraction
		// of screenHeight / 2 there.
		this.layoutParams.x = 0;
		this.layoutParams.y = sharedPrefs.getInt("touchCirclePositionY",
				screenHeight / 4);

		// SlideDirection is 1 for the left side and 2 for the right, as written in onTouch on
		// release.
		if (sharedPrefs.getInt("SlideDirection", 1) == 1) {
			layoutParams.gravity = Gravity.LEFT;
		} else {
			layoutParams.gravity = Gravity.RIGHT;
		}

		// The view is attached later, in onStartCommand.
		this.viewAdded = false;
		this.touchImageButton.setOnTouchListener(this);
		context = this;

		contentObserver = new MediaContentObserver(context, handler);
		headSetReceiver = new HeadSetReceiver();
		// Wired headset plug events plus Bluetooth link connect and disconnect events all go to
		// HeadSetReceiver.
		final IntentFilter filter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		context.registerReceiver(headSetReceiver, filter);
		if (Utility.notificationList.size() == 0) {
			Utility.clearNotification(context);
		}
		cameraPackage = sharedPrefs.getString("cameraPackage", "");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Persists the running flag so other components can read it from preferences.
		sharedPrefs.edit().putBoolean(Utility.ServiceRunning, true).commit();
		// A later start command finds the polling thread and the observer already in place.
		boolean started = isServiceRunning;
		isServiceRunning = true;
		// Repeated start commands only refresh the layout, because the window manager rejects
		// adding the same view twice.
		if (this.viewAdded) {
			this.windowManager.updateViewLayout(this.view, this.layoutParams);
		} else {
			this.windowManager.addView(this.view, this.layoutParams);
			this.viewAdded = true;
		}
		// usageStatsManager is fetched under the same Utility.isVersionAccessible() condition that
		// getActivePackage checks before using it; otherwise activityManager is used instead.
		activityManager = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE);
		if (Utility.isVersionAccessible()) {
			usageStatsManager = (UsageStatsManager) this
					.getSystemService(Context.USAGE_STATS_SERVICE);
		}
		// Called on every start command; the fixed notification id means each call replaces the
		// same notification.
		startForeground();
		// Fires only for taps, since onTouch consumes the gesture once dragging has begun.
		touchImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Log.d("onTouch", "touchImageButton.setOnClickListener");

				Intent showMyActivity = new Intent(ProcessMonitorService.this,
						DialogPanda.class);
				// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
				// SINGLE_TOP reuses an existing DialogPanda instead of stacking another.
				showMyActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showMyActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				showMyActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(showMyActivity);
				Utility.sendUserAction(ProcessMonitorService.this,
						"Panda");
			}
		});
		if (!started) {
			getTopRunningProcess();
			context.getContentResolver().registerContentObserver(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
					contentObserver);
			context.getContentResolver().registerContentObserver(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true,
					contentObserver);
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	@Override
	public void onDestroy() {
		
		Log.d("Panda", "onDestroy");
		stopForeground(true);
		if (viewAdded) {
			this.windowManager.removeView(this.view);
			this.viewAdded = false;
		}
		context.getContentResolver().unregisterContentObserver(contentObserver);
		context.unregisterReceiver(headSetReceiver);
		sharedPrefs.edit().putBoolean(Utility.ServiceRunning, false).commit();
		isServiceRunning = false;

		// Requests a new start of the service right after teardown, which runs onCreate and
		// onStartCommand again on the new instance.
		Intent restartIntent = new Intent();
		restartIntent.setClass(this, ProcessMonitorService.class);
		startService(restartIntent);
	}

	/**
	 * Builds the ongoing notification from a fixed package list and promotes the service to the
	 * foreground under id 598.
	 */
	private void startForeground() {
		String[] packages = { "com.android.settings", "com.google.android.gm",
				"com.facebook.katana", "com.google.android.apps.maps" };
		NotificationBar smartNotification = new NotificationBar(this, packages);
		smartNotification.buildNotification();
		startForeground(598, smartNotification.getNotification());
	}

	/**
	 * Drags the button after the hold time. On release it picks the side by which half of the
	 * screen the finger is in, saves side and height, and animates to the edge. A tap with no drag
	 * changes nothing.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onTouchDownTime = System.currentTimeMillis();
			Log.i("onTouch", "Action Down : X = " + event.getRawX() + "  Y = "
					+ event.getRawY() + " " + System.currentTimeMillis());
			// Clearing the offsets makes the first move event of this gesture recompute them.
			startMovingDistanceX = 0;
			startMovingDistanceY = 0;
			slideX = event.getRawX();
			slideY = event.getRawY();
			movingMode = false;

			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("onTouch", "Action Move : X = " + event.getRawX() + "  Y = "
					+ event.getRawY());
			// The vertical offset is taken against the button's position, measured from the screen
			// middle. For example, y -200, height 1920 and raw Y 800 give 800 - 760 = 40, and the
			// y below then stays at 800 - 960 - 40 = -200. An offset of exactly 0 is simply
			// recomputed with the same result.
			if (startMovingDistanceY == 0) {
				int startMovingDistance = layoutParams.y + screenHeight / 2;
				startMovingDistanceY = Math.round(event.getRawY() - startMovingDistance);
			}
			// Only start dragging once the touch has been held long enough
			if (System.currentTimeMillis() - onTouchDownTime > onTouchMovingTime) {
				movingMode = true;
				layoutParams.y = Math.round(event.getRawY()) - screenHeight / 2
						- startMovingDistanceY;
				// With left gravity, x grows from the left edge; with right gravity, x grows from
				// the right edge, so the formula is mirrored. For example, width 1080 and a first
				// raw X of 1000 give an offset of 80 and x = 1080 - 1000 - 80 = 0.
				if (layoutParams.gravity == Gravity.LEFT) {
					if (startMovingDistanceX == 0) {
						startMovingDistanceX = Math.round(event.getRawX() - layoutParams.x);
					}
					layoutParams.x = (int) event.getRawX() - startMovingDistanceX;
				} else {
					if (startMovingDistanceX == 0) {
						startMovingDistanceX = Math.round(screenWidth - event.getRawX());
					}
					layoutParams.x = screenWidth - (int) event.getRawX()
							- startMovingDistanceX;
				}
				// The face looks toward whichever half of the screen the finger is in.
				if (event.getRawX() > screenWidth / 2) {
					touchImageButton
							.setImageResource(robotMoveRight[floatingViewSize]);
				} else {
					touchImageButton
							.setImageResource(robotMoveLeft[floatingViewSize]);
				}
				windowManager.updateViewLayout(view, layoutParams);
			}

			break;
		case MotionEvent.ACTION_UP:
			Log.i("onTouch", "Action Up : X = " + event.getRawX() + "  Y = "
					+ event.getRawY() + " "
					+ (System.currentTimeMillis() - onTouchDownTime));
			Log.i("onTouch", "event.getRawX() - slideX = "
					+ (event.getRawX() - slideX));
			Log.i("onTouch", "event.getRawY() - slideY = "
					+ (event.getRawY() - slideY));

			// Only a drag changes the side. The new gravity makes layoutParams.x relative to the
			// other edge, which moveToSide corrects before animating.
			if (movingMode) {
					if (event.getRawX() > screenWidth / 2) {
						layoutParams.gravity = Gravity.RIGHT;
						sharedPrefs.edit().putInt("SlideDirection", 2).commit();
					} else {
						sharedPrefs.edit().putInt("SlideDirection", 1).commit();
						layoutParams.gravity = Gravity.LEFT;
					}
				sharedPrefs.edit()
						.putInt("touchCirclePositionY", layoutParams.y)
						.commit();
				moveToSide();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.i("onTouch", "Action Cancel : X = " + event.getRawX()
					+ "  Y = " + event.getRawY());
			break;
		default:
			break;
		}
		return movingMode;
	}

	/**
	 * Starts one polling thread that loops while isServiceRunning is true, sleeping one second per
	 * cycle, so it ends within about a second of onDestroy clearing the flag.
	 */
	private void getTopRunningProcess() {
		new Thread() {
			public void run() {
				while (isServiceRunning) {
					String packageName = getActivePackage();
					// An empty result falls back to the last saved package, so a cycle without
					// usage data repeats the previous state instead of hiding the button.
					if (packageName.isEmpty()) {
						packageName = sharedPrefs.getString(Utility.LastRunningProcess, "");
					} else {
						sharedPrefs.edit()
								.putString(Utility.LastRunningProcess,
										packageName).commit();
					}
					headsetPlugged = sharedPrefs.getBoolean(
							"com.galmera.assistant.ActionHeadphonePlugged", false);
					Log.d("Panda", "top running app = " + packageName);
					// Only launchable packages that are neither the default launcher nor excluded
					// enter the recent list.
					if (Utility.isPackageLaunchable(context, packageName)
							&& !Utility.getDefaultLauncherPackageName(context)
									.equals(packageName)
							&& !Utility.isExcludedPackages(
									context,packageName)) {
						String recentPackages = sharedPrefs.getString(
								"recentPackages", "");
						// recentPackages is a semicolon-terminated list, most recent first. The
						// package is removed, then prepended, so "b;a;" with package a becomes
						// "a;b;".
						recentPackages = recentPackages.replace(packageName
								+ ";", "");
						recentPackages = packageName + ";" + recentPackages;
						sharedPrefs.edit()
								.putString("recentPackages", recentPackages)
								.commit();
						String newPackages = sharedPrefs.getString(
								"newPackages", "");
						// A package that has come to the foreground is dropped from newPackages.
						newPackages = newPackages.replace(packageName + ";", "");
						sharedPrefs.edit().putString("newPackages", newPackages)
								.commit();
						
						Utility.initRecentPackages(context);
						Utility.saveAppInternalIcon(context, packageName,
								screenWidth / 9);
					}
					// UI changes must run on the main thread, so the package is posted to handler,
					// which was created on the service's main thread.
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("topPackage", packageName);
					msg.setData(bundle);
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						Log.d("log", e.toString());
					}
					refreshMemoryPercentFrequency++;
					// Every third cycle the memory percentage is recomputed, and the broadcast,
					// which carries no extras, is sent only when the value changed.
					if (refreshMemoryPercentFrequency == 3) {
						refreshMemoryPercentFrequency = 0;
						int memoryPercent = (int) Utility
								.getMemoryPercent(context);
						if (memoryPercent != previousMemoryPercent) {
							previousMemoryPercent = memoryPercent;
							Intent intent = new Intent(
									"com.aircommands.pro.ActionMemoryUsage");
							context.sendBroadcast(intent);
						}
						// The data source is opened and closed within each check, so no connection
						// is held across the one-second sleeps.
						AppInfoDataSource appInfoDataSource = new AppInfoDataSource(
								context);
						appInfoDataSource.open();
						hasNotification = appInfoDataSource.hasNotification();
						// While notifications exist, "displayed" is posted on every check, which
						// repeats the hand animation; "not displayed" is posted once when they
						// clear.
						if (hasNotification) {
							Log.d("Panda", "hasNotification1 = " + hasNotification);
							Message msg2 = notificationHandler
									.obtainMessage();
							Bundle bundle2 = new Bundle();
							bundle2.putString("topPackage", packageName);
							bundle2.putBoolean("displayed", true);
							msg2.setData(bundle2);
							notificationHandler.sendMessage(msg2);
							preNotification = true;
						} else if (preNotification) {
							Log.d("Panda", "hasNotification2 = " + hasNotification);
							Message msg2 = notificationHandler
									.obtainMessage();
							Bundle bundle2 = new Bundle();
							bundle2.putString("topPackage", packageName);
							bundle2.putBoolean("displayed", false);
							msg2.setData(bundle2);
							notificationHandler.sendMessage(msg2);
	
	
							preNotification = false;
						}

						appInfoDataSource.close();
					}
				}
			}
		}.start();
	}

	/**
	 * Returns the foreground package name, or the empty string when none can be found. Usage stats
	 * from the last five seconds are used when available, otherwise the first running app process.
	 */
	String getActivePackage() {
		String topPackageName;
		if (Utility.isVersionAccessible()) {

			long time = System.currentTimeMillis();
			// We get usage stats for the last 5 seconds
			List<UsageStats> stats = usageStatsManager
					.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
							time - 1000 * 5, time);
			// Pick the most recently used package
			if (stats != null && !stats.isEmpty()) {
				UsageStats runningTask = null;
				for (UsageStats usageStats : stats) {
					if (runningTask == null
							|| runningTask.getLastTimeUsed() < usageStats
									.getLastTimeUsed()) {
						runningTask = usageStats;
					}
				}

				topPackageName = runningTask.getPackageName();
			} else {
				topPackageName = "";
			}
		} else {

			// The first process in the list is taken as the foreground one, and the first package
			// in its package list is used.
			List<ActivityManager.RunningAppProcessInfo> tasks = activityManager
					.getRunningAppProcesses();

			if (tasks != null) {
				for (int i = 0; i < tasks.size(); i++) {
					Log.d("Panda",
							"runningProcesses = " + i + " "
									+ tasks.get(i).pkgList[0]);
				}
			}

			if (tasks != null && tasks.size() > 0) {
				topPackageName = tasks.get(0).pkgList[0];
			} else {
				topPackageName = "";
			}
		}
		return topPackageName;
	}

	/**
	 * Runs on the main thread for each polled package. Over a launcher other than this app the
	 * button is shown or its face refreshed. Otherwise it is hidden for this app, the camera
	 * package, listed packages, or any non-launcher app while no notification is pending.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String toppackage = bundle.getString("topPackage");
			if (!toppackage.isEmpty()) {
				// Re-reading the size on each message applies a changed preference within about a
				// second.
				floatingViewSize = sharedPrefs.getInt(Utility.floatingViewSize, 0);
				if(preFloatingViewSize != floatingViewSize ){
					touchImageButton.setBackgroundResource(circleTouchSelector[floatingViewSize]);
					preFloatingViewSize = floatingViewSize;
				}
				if (!toppackage.equals(context.getApplicationContext()
						.getPackageName())
						&& Utility.isLauncherPackage(context, toppackage)) {// launcher on foreground
					if (Utility.isLauncherPackage(context, toppackage)) {
						// A hidden button slides in. A visible one only gets its face refreshed,
						// and that is skipped while the notification hand is showing.
						if (view.getVisibility() == View.INVISIBLE) { // if
																		// hidden
							viewAppear();
						} else { // if visible
							if (!hasNotification) {
								touchImageButton
										.setImageResource(robotFaceEyesOpen[floatingViewSize]);
								// The headphone face replaces the open-eyes face whenever the
								// saved headset flag is set.
								if (headsetPlugged) {
									touchImageButton
											.setImageResource(robotFaceWithHeadphone[floatingViewSize]);
								}
							}
						}
					}
				} else {
					if (view.getVisibility() == View.VISIBLE
							&& toppackage.equals(context.getApplicationContext()
									.getPackageName())) {// our
																						// application
						viewDisappear();
					}
					if (((toppackage.equals(cameraPackage)) || (Utility.isTouchCircleDisappearPackages(toppackage)))
							&& (view.getVisibility() == View.VISIBLE)) {
						viewDisappear();
					}
					if (!Utility.isLauncherPackage(context, toppackage)
							&& (view.getVisibility() == View.VISIBLE)
							&& !hasNotification) {
						viewDisappear();
					}
				}

			}
		}

	};
	/**
	 * Receives the notification state from the polling thread. "displayed" shows the hand
	 * animation unless the foreground app is this app, the camera package or a listed package;
	 * otherwise it restores the normal or headphone face.
	 */
	private Handler notificationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String toppackage = bundle.getString("topPackage");
			boolean displayed = bundle.getBoolean("displayed");

			if (displayed) {
				if ((!toppackage.equals(context.getApplicationContext()
						.getPackageName()))
						&& (!toppackage.equals(cameraPackage))
				&& (!Utility.isTouchCircleDisappearPackages(toppackage))) {// if it's our application, skip
													// this
					viewNotificationAppear();
				}
			} else {
				touchImageButton
						.setImageResource(robotFaceEyesOpen[floatingViewSize]);
				if (headsetPlugged) {
					touchImageButton
							.setImageResource(robotFaceWithHeadphone[floatingViewSize]);
				}
			}
		}
	};

	/**
	 * Shows the button with closed eyes and slides it in from its current side, then blinks once
	 * the slide ends.
	 */
	private void viewAppear() {
		Utility.sendScreenName(context, "Panda");

		touchImageButton.setImageResource(robotFaceEyesClose[floatingViewSize]);
		this.view.setVisibility(View.VISIBLE);
		int animID;
		if (layoutParams.gravity == Gravity.LEFT) {
			animID = R.anim.slide_in_left;
		} else {
			animID = R.anim.slide_in_right;
		}
		Animation slideInAnimation = AnimationUtils.loadAnimation(context, animID);
		
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				flashEyes();
			}
		});
		touchImageButton.startAnimation(slideInAnimation);
	}

	/**
	 * Slides the button out toward its side and makes it invisible only when the animation ends.
	 * The window stays attached, so later visibility checks can bring it back.
	 */
	private void viewDisappear() {
		int animID;
		if (layoutParams.gravity == Gravity.LEFT) {
			animID = R.anim.slide_out_left;
		} else {
			animID = R.anim.slide_out_right;
		}
		Animation slideOutAnimation = AnimationUtils.loadAnimation(context,
				animID);
		
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
			}
		});
		touchImageButton.startAnimation(slideOutAnimation);
	}

	/**
	 * Animates layoutParams.x from the button's distance off its edge down to 0, updating the
	 * window on every frame.
	 */
	private void moveToSide() {
		int finalPosition = 0;
		ValueAnimator valueAnimator;
		finalPosition = layoutParams.x;
		// With the finger past mid-screen, x was measured from the old edge but gravity is now the
		// other one. It is converted to a distance from the new edge, with twice the finger offset
		// used as the button width. For example, width 1080, x 900 and offset 40 give
		// 1080 - 900 - 80 = 100.
		if (finalPosition + startMovingDistanceX > screenWidth / 2) {
			finalPosition = screenWidth - finalPosition - startMovingDistanceX * 2;
		}
		valueAnimator = ValueAnimator.ofInt(finalPosition, 0);
		long duration = 400; 
		// Duration scales with the distance, at 400 ms per half screen width, with a 50 ms
		// minimum. For example, 100 px on a 1080 px screen gives 400 × 0.185 = 74 ms, and 540 px
		// gives 400 ms.
		duration *= (float) finalPosition / (float)screenWidth *2;
		if (duration < 50) duration = 50;
		valueAnimator.setDuration(duration);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						layoutParams.x = (Integer) valueAnimator
								.getAnimatedValue();
						windowManager.updateViewLayout(view,
								layoutParams);
					}
				});
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Restores the resting face, with headphones if plugged, then blinks.
				touchImageButton
				.setImageResource(robotFaceEyesOpen[floatingViewSize]);
				if (headsetPlugged) {
					touchImageButton
							.setImageResource(robotFaceWithHeadphone[floatingViewSize]);
				}
				flashEyes();
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		valueAnimator.start();
	}

	/**
	 * Blinks after a 500 ms delay by animating an index from 3 down to 0 over 400 ms. Indices 3,
	 * 2, 1 and 0 show closed, open, closed and open, so it ends on open eyes.
	 */
	private void flashEyes() {
		final int[] flashImages = { robotFaceEyesOpen[floatingViewSize],
				robotFaceEyesClose[floatingViewSize],
				robotFaceEyesOpen[floatingViewSize],
				robotFaceEyesClose[floatingViewSize] };
		ValueAnimator valueAnimator = ValueAnimator.ofInt(3, 0);
		valueAnimator.setStartDelay(500);
		valueAnimator.setDuration(400);
		valueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						int index = (Integer) valueAnimator.getAnimatedValue();
						touchImageButton.setImageResource(flashImages[index]);
					}
				});
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				// Clears the pressed state so the selector background drops any highlight left by
				// the touch.
				touchImageButton.setPressed(false);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
			}

			@Override
			public void onAnimationRepeat(Animator animator) {
			}
		});
		valueAnimator.start();
	}

	/**
	 * Shows the hand image and plays a shake animation on it.
	 */
	private void flashNotification() {
		touchImageButton.setImageResource(handMessage[floatingViewSize]);
		Animation flashAnimation = AnimationUtils.loadAnimation(context,
				R.anim.rotate_shake);
		touchImageButton.startAnimation(flashAnimation);
	}

	/**
	 * If hidden, the button slides in from its side before the hand animation; if already visible,
	 * the hand animation plays at once.
	 */
	private void viewNotificationAppear() {
		if (view.getVisibility() == View.INVISIBLE) { // if hidden
			this.view.setVisibility(View.VISIBLE);
			int animID;
			if (layoutParams.gravity == Gravity.LEFT) {
				animID = R.anim.slide_in_left;
			} else {
				animID = R.anim.slide_in_right;
			}
			Animation slideInAnimation = AnimationUtils.loadAnimation(context,
					animID);
			slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					flashNotification();
				}
			});
			touchImageButton.startAnimation(slideInAnimation);
		} else {
			flashNotification();
		}
	}

	/**
	 * Mirrors headset state into the shared preference that the polling loop reads each cycle, and
	 * rebroadcasts it as plugged or unplugged actions.
	 */
	private class HeadSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wired plug events carry a state extra of 0 for unplugged and 1 for plugged; a
			// missing extra reads as -1 and lands in the default branch.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				Log.d("Panda", "HeadSetReceiver" + intent.getAction());
				int state = intent.getIntExtra("state", -1);
				// Headphones disconnected
				switch (state) {
				case 0:
					Intent headsetUnplugged = new Intent(
							"com.galmera.assistant.ActionHeadphoneUnplugged");
					context.sendBroadcast(headsetUnplugged);
					sharedPrefs
							.edit()
							.putBoolean("com.galmera.assistant.ActionHeadphonePlugged",
									false).commit();
					break;

				// Headphones connected
				case 1:
					Intent headsetPlugged = new Intent(
							"com.galmera.assistant.ActionHeadphonePlugged");
					context.sendBroadcast(headsetPlugged);
					sharedPrefs
							.edit()
							.putBoolean("com.galmera.assistant.ActionHeadphonePlugged",
									true).commit();
					break;
				default:
					Log.d("Panda", "I have no idea what the headset state is");
				}
			}
			// Any Bluetooth device link connecting or disconnecting is treated as headphones being
			// plugged or unplugged.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())
					|| BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent
							.getAction())) {
				Log.d("Panda", "HeadSetReceiver" + intent.getAction());
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent
						.getAction())) {
					Intent headsetPlugged = new Intent(
							"com.galmera.assistant.ActionHeadphonePlugged");
					context.sendBroadcast(headsetPlugged);
					sharedPrefs
							.edit()
							.putBoolean("com.galmera.assistant.ActionHeadphonePlugged",
									true).commit();
				}
				if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent
						.getAction())) {
					Intent headsetUnplugged = new Intent(
							"com.galmera.assistant.ActionHeadphoneUnplugged");
					context.sendBroadcast(headsetUnplugged);
					sharedPrefs
							.edit()
							.putBoolean("com.galmera.assistant.ActionHeadphonePlugged",
									false).commit();
				}
			}
		}
	}

}
