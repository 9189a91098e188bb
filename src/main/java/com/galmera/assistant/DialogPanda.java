/*
 * Shows a floating quick-access panel that closes when touched outside. It holds a recent-apps
 * row, up to four notification icons, two switchable ten-button utility menus, a memory gauge, a
 * timed progress ring, and assistant and music shortcuts. onCreate binds views and listeners and
 * registers one broadcast receiver; onResume re-reads SharedPreferences and system state to
 * refresh the indicators each time the panel comes back. Recent apps come from a
 * semicolon-separated preference, and one background task fills each slot. Notifications come from
 * the app database plus the shared Utility.notificationList. Uninstalls chain through
 * onActivityResult with request codes 100 and 101, and backFromUninstall and uninstallingPackage
 * carry state between those calls.
 */
package com.galmera.assistant;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.ArcProgress;
import com.galmera.assistant.utils.DonutProgress;
import com.galmera.assistant.utils.NotificationInfo;
import com.galmera.assistant.utils.SimpleArrayAdapterWithIcon;
import com.galmera.assistant.utils.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain Activity styled as a panel: onCreate makes the window background transparent and lets an
 * outside touch finish it, so only the dialog_panda layout is seen. Many fields below carry state
 * between lifecycle callbacks, broadcast callbacks and activity results, so their order of update
 * matters.
 */
public class DialogPanda extends Activity {

    /**
     * The same object as this, kept so anonymous listeners and the inner task can reach the
     * Activity without qualifying this.
     */
    Activity activity;

    LinearLayout splitLayout, layout3, layout4_com, layout4_1, layout4_2, layout4_3, layout4_4, layout6, layout7, notificationLayout, clearLayout,
            settingLayout, memoryLayout, googleLayout, moreLayout, backgroundLayout, questLayout;
    /**
     * menuButtons has 20 slots: 0-9 belong to menu 1 and 10-19 to menu 2, and each function
     * appears once in each half, e.g. flashlight at 0 and 11, Wi-Fi at 5 and 10. recentButtons has
     * eight slots that line up index for index with recentTexts and newImageViews.
     */
    ImageButton[] menuButtons, recentButtons;
    ImageButton headphoneImagebutton, voiceImagebutton, uninstallButton, googleAppsButton, screenLockButton, menuSwiftButton;
    /**
     * One badge per recent slot, shown when that slot's package appears in the newPackages
     * preference.
     */
    ImageView[] newImageViews;
    ImageView boostImageview, moreImageview, iconImageview;
    /**
     * Registered in registerReceivers at the end of onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver internalReceiver;
    TextView[] recentTexts;
    /**
     * Four labels that setRecentTextsVisible shows and hides together with the recent labels;
     * index 0 also shows the ring's percentage or the leisure text.
     */
    TextView[] miscTextviews;
    TextView moreTextview;

    SharedPreferences sharedPrefs;
    WifiManager wifiManager;
    ConnectivityManager connManager;
    /**
     * Pixel width used to size icons: recent icons are drawn at screenWidth / 9 and notification
     * icons at screenWidth / 12.
     */
    int screenWidth = 0;

    View rootView;
    /**
     * The recentPackages preference value last rendered; recentButtonsOnClick skips rebuilding the
     * row while the stored value still equals this.
     */
    String lastRecentPackages = "";
    /**
     * Set when the system uninstaller is started so the next onResume leaves the recent row alone;
     * uninstallAppAnimation clears it just before it re-renders the row.
     */
    boolean backFromUninstall = false;
    /**
     * Package handed to the uninstaller; matched against the rendered row when request 100
     * returns, then reset to empty.
     */
    String uninstallingPackage = "";
    /**
     * Seeded from a preference in onCreate, then updated by the headphone broadcasts; layout6
     * stays visible while this or isGoogleNowOn is true.
     */
    boolean headsetPlugged = false;
    List<AppInfo> appInfoList;

    ArcProgress arcProgress1;
    /**
     * Ring that fills one step per second; questLayout opens CasualActivity only once it reads
     * 100.
     */
    DonutProgress questCircleprogress;
    Runnable questRunnable;
    Handler questHandler;
    /**
     * Progress of the ring in seconds, 0 to 100, which reaches 101 after the runnable's final
     * tick. onPause saves it with a timestamp so time spent away from the panel still counts.
     */
    int questProcess = 0;
    /**
     * Wall-clock milliseconds of the last onPause, read back in onResume to work out the elapsed
     * seconds.
     */
    long questTimer = 0;
    /**
     * Text from Utility.getMemoryUsagePercent, passed to BoostManagerActivity; it keeps its
     * initial value until the first delayed memory read in onResume runs.
     */
    String memoryUsagePercent = "";
    /**
     * Last percent the gauge animated to; the next gauge animation starts from here.
     */
    int prePercent = 0;

    /**
     * Either 1 or 2. It picks which half of menuButtons is animated and which pair of layouts
     * (4_1/4_2 or 4_3/4_4) is active.
     */
    int menuSelection = 1;
    /**
     * Menu last applied by initMenuSettings; it starts at 0, which no selection equals, so the
     * first call always lays out the menu layouts.
     */
    int originalMenuSelection = 0;
    /**
     * True until the end of the first onResume, so the menu refresh there runs only on later
     * resumes, after onCreate has already set the menu up.
     */
    boolean isFirstTime = true;
    /**
     * Package of the chosen voice assistant, reloaded by refreshAssistantButton on every resume
     * and read by the voice button's click handler.
     */
    String assistantPackage = "";
    /**
     * Mirrors the Utility.isAssistantOn preference and is refreshed in onResume; it is still false
     * during onCreate, so there layout6 depends on the headset state alone.
     */
    boolean isGoogleNowOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_panda);

        activity = this;

        // Both managers and the preferences are fetched once; the preferences object is read
        // throughout the class.
        connManager = (ConnectivityManager) activity.getSystemService(activity.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) activity.getSystemService(activity.WIFI_SERVICE);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

        // Starts from the last known headset state, because the plug and unplug broadcasts may
        // have been sent before this panel existed.
        headsetPlugged = sharedPrefs.getBoolean("com.galmera.assistant.ActionHeadphonePlugged", false);

        questLayout = (LinearLayout) findViewById(R.id.quest_layout);
        memoryLayout = (LinearLayout) findViewById(R.id.memory_layout);
        backgroundLayout = (LinearLayout) findViewById(R.id.background_layout);
        screenLockButton = (ImageButton) findViewById(R.id.screenLock_button);
        questCircleprogress = (DonutProgress) findViewById(R.id.quest_circleprogress);
        arcProgress1 = (ArcProgress) findViewById(R.id.arc_progress1);
        layout6 = (LinearLayout) findViewById(R.id.layout6);
        headphoneImagebutton = (ImageButton) findViewById(R.id.headphone_imagebutton);
        boostImageview = (ImageView) findViewById(R.id.boost_imageview);
        settingLayout = (LinearLayout) findViewById(R.id.setting_layout);
        layout7 = (LinearLayout) findViewById(R.id.layout7);
        moreImageview = (ImageView) findViewById(R.id.more_imageview);
        iconImageview = (ImageView) findViewById(R.id.icon_imageview);
        voiceImagebutton = (ImageButton) findViewById(R.id.voice_imagebutton);
        menuSwiftButton = (ImageButton) findViewById(R.id.menu_swift_button);
        googleLayout = (LinearLayout) findViewById(R.id.google_layout);

        layout4_1 = (LinearLayout) findViewById(R.id.layout4_1);
        layout4_2 = (LinearLayout) findViewById(R.id.layout4_2);
        layout4_3 = (LinearLayout) findViewById(R.id.layout4_3);
        layout4_4 = (LinearLayout) findViewById(R.id.layout4_4);

        splitLayout = (LinearLayout) findViewById(R.id.split_layout);

        // The eight recent slots: recentButtonsOnClick fills them by index, and the inner task
        // binds icon, label and handlers to the same index.
        recentButtons = new ImageButton[8];
        recentButtons[0] = (ImageButton) findViewById(R.id.recent_button1);
        recentButtons[1] = (ImageButton) findViewById(R.id.recent_button2);
        recentButtons[2] = (ImageButton) findViewById(R.id.recent_button3);
        recentButtons[3] = (ImageButton) findViewById(R.id.recent_button4);
        recentButtons[4] = (ImageButton) findViewById(R.id.recent_button5);
        recentButtons[5] = (ImageButton) findViewById(R.id.recent_button6);
        recentButtons[6] = (ImageButton) findViewById(R.id.recent_button7);
        recentButtons[7] = (ImageButton) findViewById(R.id.recent_button8);

        recentTexts = new TextView[8];
        recentTexts[0] = (TextView) findViewById(R.id.recent_text1);
        recentTexts[1] = (TextView) findViewById(R.id.recent_text2);
        recentTexts[2] = (TextView) findViewById(R.id.recent_text3);
        recentTexts[3] = (TextView) findViewById(R.id.recent_text4);
        recentTexts[4] = (TextView) findViewById(R.id.recent_text5);
        recentTexts[5] = (TextView) findViewById(R.id.recent_text6);
        recentTexts[6] = (TextView) findViewById(R.id.recent_text7);
        recentTexts[7] = (TextView) findViewById(R.id.recent_text8);

        miscTextviews = new TextView[4];
        miscTextviews[0] = (TextView) findViewById(R.id.misc1_textview);
        miscTextviews[1] = (TextView) findViewById(R.id.misc2_textview);
        miscTextviews[2] = (TextView) findViewById(R.id.misc3_textview);
        miscTextviews[3] = (TextView) findViewById(R.id.misc4_textview);

        moreTextview = (TextView) findViewById(R.id.more_textview);

        // Both menu halves are bound up front, because settingsButtonOnClick and the status
        // refreshes address buttons of both halves whichever menu is active.
        menuButtons = new ImageButton[20];
        menuButtons[0] = (ImageButton) findViewById(R.id.menu_button1);
        menuButtons[1] = (ImageButton) findViewById(R.id.menu_button2);
        menuButtons[2] = (ImageButton) findViewById(R.id.menu_button3);
        menuButtons[3] = (ImageButton) findViewById(R.id.menu_button4);
        menuButtons[4] = (ImageButton) findViewById(R.id.menu_button5);
        menuButtons[5] = (ImageButton) findViewById(R.id.menu_button6);
        menuButtons[6] = (ImageButton) findViewById(R.id.menu_button7);
        menuButtons[7] = (ImageButton) findViewById(R.id.menu_button8);
        menuButtons[8] = (ImageButton) findViewById(R.id.menu_button9);
        menuButtons[9] = (ImageButton) findViewById(R.id.menu_button10);
        menuButtons[10] = (ImageButton) findViewById(R.id.menu_button11);
        menuButtons[11] = (ImageButton) findViewById(R.id.menu_button12);
        menuButtons[12] = (ImageButton) findViewById(R.id.menu_button13);
        menuButtons[13] = (ImageButton) findViewById(R.id.menu_button14);
        menuButtons[14] = (ImageButton) findViewById(R.id.menu_button15);
        menuButtons[15] = (ImageButton) findViewById(R.id.menu_button16);
        menuButtons[16] = (ImageButton) findViewById(R.id.menu_button17);
        menuButtons[17] = (ImageButton) findViewById(R.id.menu_button18);
        menuButtons[18] = (ImageButton) findViewById(R.id.menu_button19);
        menuButtons[19] = (ImageButton) findViewById(R.id.menu_button20);

        newImageViews = new ImageView[8];
        newImageViews[0] = (ImageView) findViewById(R.id.newImageView1);
        newImageViews[1] = (ImageView) findViewById(R.id.newImageView2);
        newImageViews[2] = (ImageView) findViewById(R.id.newImageView3);
        newImageViews[3] = (ImageView) findViewById(R.id.newImageView4);
        newImageViews[4] = (ImageView) findViewById(R.id.newImageView5);
        newImageViews[5] = (ImageView) findViewById(R.id.newImageView6);
        newImageViews[6] = (ImageView) findViewById(R.id.newImageView7);
        newImageViews[7] = (ImageView) findViewById(R.id.newImageView8);

        notificationLayout = (LinearLayout) findViewById(R.id.notification_layout);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout4_com = (LinearLayout) findViewById(R.id.layout4_com);
        clearLayout = (LinearLayout) findViewById(R.id.clear_layout);
        uninstallButton = (ImageButton) findViewById(R.id.uninstall_button);
        googleAppsButton = (ImageButton) findViewById(R.id.google_apps_button);

        // Read once; a later change of screen width is not picked up while this instance lives.
        screenWidth = Utility.getScreenWidth(activity);
        appInfoList = new ArrayList<>();

        moreLayout = (LinearLayout) findViewById(R.id.more_layout);
        // The more layout and its label both open the full app manager with the same transition
        // and analytics tag.
        moreLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent allAppIntent = new Intent(activity, AppManagerActivity3.class);
                activity.startActivity(allAppIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(activity, "Home/Recent/More");
            }
        });

        moreTextview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent allAppIntent = new Intent(activity, AppManagerActivity3.class);
                activity.startActivity(allAppIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(activity, "Home/Recent/More");
            }
        });

        // layout6 is the row shared by the headphone and assistant buttons; it is hidden only when
        // neither button is shown. isGoogleNowOn is still false at this point, so onResume sets
        // the row's final state again.
        if (headsetPlugged) {
            layout6.setVisibility(View.VISIBLE);
            headphoneImagebutton.setVisibility(View.VISIBLE);
        } else {
            headphoneImagebutton.setVisibility(View.GONE);
            if (!isGoogleNowOn)
                layout6.setVisibility(View.GONE);
        }

        // Opens the music-player chooser built by popMusicAppsMenu.
        headphoneImagebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Launch music apps
                popMusicAppsMenu();
            }
        });

        // Opens AppManagerActivity with the same slide transition used by the other full-screen
        // tools.
        uninstallButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Launch uninstaller
                Intent allAppIntent = new Intent(activity, AppManagerActivity.class);
                activity.startActivity(allAppIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(activity, "Home/Tools/Uninstaller");
            }
        });

        googleAppsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Launch google apps
                Intent googleAppIntent = new Intent(activity, DialogGoogleApps.class);
                activity.startActivity(googleAppIntent);
                Utility.sendUserAction(activity, "Home/Tools/Googles");
            }
        });

        // Only a full ring opens CasualActivity. The ring reaches 100 after about 100 seconds of
        // accumulated time, and time spent away from the panel counts. Before that the tap shows a
        // toast, and either way the action is logged.
        questLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Launch casual activity
                if (questCircleprogress.getProgress() == 100) {
                    Intent robotIntent = new Intent(activity, CasualActivity.class);
                    activity.startActivity(robotIntent);
                    activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                } else
                    Toast.makeText(activity, activity.getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

                Utility.sendUserAction(activity, "Home/Tools/Leisure");
            }
        });

        // Hands the last memory reading to BoostManagerActivity; a tap before the delayed read in
        // onResume passes the initial value of memoryUsagePercent.
        memoryLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //Launch all boost manager
                Intent allBoostIntent = new Intent(activity, BoostManagerActivity.class);
                allBoostIntent.putExtra("memoryUsagePercent", memoryUsagePercent);
                activity.startActivity(allBoostIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(activity, "Home/Tools/Boost");
            }
        });

        // The menu defaults to 2 when Utility.isIndiaIndonesiaMalaysia() returns true and to 1
        // otherwise, unless the user has stored a choice.
        menuSelection = sharedPrefs.getInt(Utility.MenuSelection, (Utility.isIndiaIndonesiaMalaysia() ? 2 : 1));
        // initMenuSettings lays out the chosen menu's layouts, setMenuButtonsAnimation then zooms
        // in that menu's ten buttons, and settingsButtonOnClick wires all twenty buttons whichever
        // menu is active.
        initMenuSettings();

        setMenuButtonsAnimation();
        settingsButtonOnClick();

        questHandler = new Handler();
        // Created here but first posted from onResume, which has already loaded questProcess from
        // preferences by then.
        questRunnable = new Runnable() {

            @Override
            public void run() {
                // Paints the current value and then advances it. The label shows the advanced
                // value, so it reads one ahead of the ring, e.g. ring 40 with text 41%. After
                // drawing 100 the value becomes 101, the label switches to the leisure text and
                // the loop stops reposting itself.
                questCircleprogress.setProgress(questProcess);
                questProcess++;
                if (questProcess <= 100) {
                    miscTextviews[0].setText(questProcess + "%");
                    questHandler.postDelayed(this, 1000);
                } else {
                    miscTextviews[0].setText(activity.getResources().getString(R.string.leisure));
                }
            }
        };

        // Clears every notification at once: stored rows, the visible strip and the live
        // notifications kept in Utility.notificationList.
        clearLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty package name is what this call is given to clear the stored
                // notification rows; refreshNotificationLayout reads the same table.
                AppInfoDataSource appInfoDataSource = new AppInfoDataSource(activity);
                appInfoDataSource.open();
                appInfoDataSource.clearNotification("");
                appInfoDataSource.close();

                //Set notificationLayout invisible
                layout3.setVisibility(View.GONE);
                setRecentTextsVisible(View.VISIBLE);

                //Clear all notifications
                List<StatusBarNotification> statusBarNotificationList = new ArrayList<StatusBarNotification>();

                if (Utility.notificationList.size() > 0) {
                    for (int i = 0; i < Utility.notificationList.size(); i++) {
                        statusBarNotificationList.add(Utility.notificationList.get(i).getStatusBarNotification());
                    }

                    for (int i = 0; i < statusBarNotificationList.size(); i++) {
                        StatusBarNotification statusBarNotification = statusBarNotificationList.get(i);

                        // Before Lollipop the notification is identified by package, tag and id;
                        // from Lollipop on its single key is sent instead.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            Intent cancelIntent = new Intent("com.galmera.assistant.ActionCancelNotification");
                            cancelIntent.putExtra("packageName", statusBarNotification.getPackageName());
                            cancelIntent.putExtra("tag", statusBarNotification.getTag());
                            cancelIntent.putExtra("id", statusBarNotification.getId());
                            sendBroadcast(cancelIntent);
                        } else {
                            String key = statusBarNotification.getKey();
                            Intent cancelIntent = new Intent("com.galmera.assistant.ActionCancelNotification");
                            cancelIntent.putExtra("key", key);
                            sendBroadcast(cancelIntent);
                        }
                    }

                    Utility.notificationList.clear();
                }
            }
        });

        //Launch settings
        settingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The settings entry starts SplashActivity rather than a dedicated settings
                // screen.
                Intent settingIntent = new Intent(activity, SplashActivity.class);
                startActivity(settingIntent);
                Utility.sendUserAction(activity, "Home/Settings");
            }
        });

        //Rate us
        if (!sharedPrefs.getBoolean(Utility.RateUs, false)) {
            int RateUsOpenTimes = sharedPrefs.getInt(Utility.RateUsOpenTimes, 0);
            if (RateUsOpenTimes == 8 || RateUsOpenTimes == 16 || RateUsOpenTimes == 24) {
                layout7.setVisibility(View.VISIBLE);

                //rateMe
                Button rateButton = (Button) findViewById(R.id.rate_button);
                rateButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        layout7.setVisibility(View.GONE);
                        // commit writes synchronously, so the flag is stored before the store page
                        // takes over.
                        sharedPrefs.edit().putBoolean(Utility.RateUs, true).commit();

                        final String appPackageName = getPackageName();

                        // A market: URI needs a store app to handle it; if none exists,
                        // ActivityNotFoundException falls back to the web listing for the same
                        // package.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }

                    }
                });
            }

            RateUsOpenTimes++;
            sharedPrefs.edit().putInt(Utility.RateUsOpenTimes, RateUsOpenTimes).commit();
        }


        //Launch assistant
        voiceImagebutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Launch google now, cortana or relatives
                if (assistantPackage.equals(Utility.assistantPackages[0])) {
                    Intent googleNowIntent = new Intent(android.content.Intent.ACTION_VOICE_ASSIST);
                    startActivity(googleNowIntent);
                } else if (assistantPackage.equals(Utility.assistantPackages[1])) {
                    Intent intentApp = new Intent();
                    intentApp.setClassName(assistantPackage, "com.microsoft.bing.dss.widget.CortanaWidgetActivity");
                    intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentApp);
                } else {
                    Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(assistantPackage);
                    startActivity(intentApp);
                }

            }
        });

        // Flips between the two layouts of the active menu; see refreshMenuSettings.
        menuSwiftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Switch menu
                refreshMenuSettings();
            }
        });

        //Launch charging dialog
        iconImageview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DialogCharging.class);
                startActivity(intent);
            }
        });

        // A transparent window background plus finish-on-outside-touch makes the activity act as a
        // floating panel. The receiver is registered last, after every view it updates has been
        // bound.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFinishOnTouchOutside(true);
        registerReceivers();
    }

    /**
     * Saves the ring's value and the pause time so onResume can add the seconds spent away, and
     * removes the pending tick so the runnable does not run while the panel is paused.
     */
    public void onPause() {
        super.onPause();

        sharedPrefs.edit().putInt("QuestProcessValue", questProcess).commit();
        sharedPrefs.edit().putLong("QuestProcessTimer", System.currentTimeMillis()).commit();
        questHandler.removeCallbacks(questRunnable);
    }

    /**
     * Runs on every return to the panel and refreshes each indicator from preferences and system
     * state. Some updates are delayed (memory by 500 ms, the second Bluetooth check by 1 s) and
     * land after this method returns.
     */
    public void onResume() {
        super.onResume();

        Utility.sendScreenName(this, "Home");

        // Get tools setting: Show tools in quick panel or NOT
        if (sharedPrefs.getBoolean(Utility.isToolsOn, true)) {
            layout4_com.setVisibility(View.VISIBLE);
            splitLayout.setVisibility(View.VISIBLE);
        } else {
            layout4_com.setVisibility(View.GONE);
            splitLayout.setVisibility(View.GONE);
        }

        // Worked example: paused at 40 and resumed 25 s later gives 40 + 25 = 65; paused at 90 and
        // resumed 30 s later gives 120, which is capped to 100 below. questTimer is 0 before the
        // first onPause, so then only the stored value is used.
        questProcess = sharedPrefs.getInt("QuestProcessValue", 0);
        questTimer = sharedPrefs.getLong("QuestProcessTimer", 0);

        if (questTimer > 0) {
            long interval = System.currentTimeMillis() - questTimer;
            int progressInterval = (int) (interval / 1000);
            questProcess = questProcess + progressInterval;
        }
        if (questProcess > 100)
            questProcess = 100;
        // The first tick comes 200 ms later and then one per second until the ring is full;
        // onPause removes it.
        questHandler.postDelayed(questRunnable, 200);

        // Skipped while returning from the uninstaller so the row is not rebuilt before
        // uninstallAppAnimation takes the package out. Otherwise the rebuild does nothing unless
        // recentPackages changed.
        if (!backFromUninstall) {
            //Deal with recent apps
            recentButtonsOnClick(0);
        }

        // Notifications may have arrived while the panel was away, so the strip is rebuilt on each
        // resume as well as on each listener broadcast.
        refreshNotificationLayout();

        // The Google apps entry is hidden when Utility.getGoogleApps finds nothing to list.
        if (Utility.getGoogleApps(activity).size() == 0)
            googleLayout.setVisibility(View.GONE);

        // Memory is read 500 ms after resume. A percent of 75 or more turns the gauge text, stroke
        // and boost icon yellow, and lower values turn them white; e.g. 80 gives yellow and 74
        // gives white.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                memoryUsagePercent = Utility.getMemoryUsagePercent(activity);
                final int percent = (int) Utility.getMemoryPercent(activity);
                if (percent >= 75) {
                    arcProgress1.setFinishedStrokeColor(activity.getResources().getColor(R.color.memoryYellow));
                    arcProgress1.setTextColor(activity.getResources().getColor(R.color.memoryYellow));
                    boostImageview.setImageResource(R.drawable.panda_boost_168x168_2);
                } else {
                    arcProgress1.setFinishedStrokeColor(activity.getResources().getColor(R.color.memoryWhite));
                    arcProgress1.setTextColor(activity.getResources().getColor(R.color.memoryWhite));
                    boostImageview.setImageResource(R.drawable.panda_boost_168x168);
                }

                // Counts from prePercent to the new percent in 300 ms, e.g. 0 to 62 on the first
                // resume and 62 to 70 on the next. The gauge's progress and its bottom text follow
                // each frame.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(prePercent, percent);
                valueAnimator.setDuration(300);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ofInt produces boxed Integer values, so the cast to Integer is what
                        // unboxes them.
                        float percentValue = (Integer) animation.getAnimatedValue();
                        arcProgress1.setProgress((int) percentValue);
                        arcProgress1.setBottomText((int) percentValue + "%");
                    }
                });
                valueAnimator.addListener(new ValueAnimator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {

                        // prePercent is updated only when the run ends, so the next resume starts
                        // from the value this run finished on.
                        prePercent = percent;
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
        }, 500);

        //Refresh flashlight status
        menuButtons[0].setImageResource(R.drawable.flashlight_off);
        menuButtons[11].setImageResource(R.drawable.flashlight_off);

        //Refresh bluetooth status
        BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
        if (blueAdapter == null) {
            menuButtons[6].setImageResource(R.drawable.bluetooth_off);
            menuButtons[15].setImageResource(R.drawable.bluetooth_off);
        } else {
            if (blueAdapter.isEnabled()) {
                menuButtons[6].setImageResource(R.drawable.bluetooth_on);
                menuButtons[15].setImageResource(R.drawable.bluetooth_on);
            } else {
                menuButtons[6].setImageResource(R.drawable.bluetooth_off);
                menuButtons[15].setImageResource(R.drawable.bluetooth_off);
            }
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {

                //Refresh bluetooth status
                BluetoothAdapter blueAdapter = BluetoothAdapter.getDefaultAdapter();
                if (blueAdapter == null) {
                    menuButtons[6].setImageResource(R.drawable.bluetooth_off);
                    menuButtons[15].setImageResource(R.drawable.bluetooth_off);
                } else {
                    if (blueAdapter.isEnabled()) {
                        menuButtons[6].setImageResource(R.drawable.bluetooth_on);
                        menuButtons[15].setImageResource(R.drawable.bluetooth_on);
                    } else {
                        menuButtons[6].setImageResource(R.drawable.bluetooth_off);
                        menuButtons[15].setImageResource(R.drawable.bluetooth_off);
                    }
                }

            }
        }, 1000);
        //Refresh airplane_mode status
        boolean isEnabled;
        // Reads the airplane-mode flag through Settings.System: 1 means on, and any other value,
        // including the default 0 for a missing setting, means off. Both halves' airplane buttons
        // get the same icon.
        if (Settings.System.getInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1)
            isEnabled = true;
        else
            isEnabled = false;
        if (isEnabled) {
            menuButtons[7].setImageResource(R.drawable.airplane_mode_on);
            menuButtons[16].setImageResource(R.drawable.airplane_mode_on);
        } else {
            menuButtons[7].setImageResource(R.drawable.airplane_mode_off);
            menuButtons[16].setImageResource(R.drawable.airplane_mode_off);
        }

        //Refresh Google Now, show google now button in notification layout or NOT
        isGoogleNowOn = sharedPrefs.getBoolean(Utility.isAssistantOn, false);
        if (isGoogleNowOn) {
            voiceImagebutton.setVisibility(View.VISIBLE);
            layout6.setVisibility(View.VISIBLE);
        } else {
            voiceImagebutton.setVisibility(View.GONE);
            if (!headsetPlugged)
                layout6.setVisibility(View.GONE);
        }

        //Refresh menu
        if (!isFirstTime) {
            menuSelection = sharedPrefs.getInt(Utility.MenuSelection, (Utility.isIndiaIndonesiaMalaysia() ? 2 : 1));
            initMenuSettings();
            if (menuSelection == 1) {
                menuButtons[0].setVisibility(View.VISIBLE);
                menuButtons[1].setVisibility(View.VISIBLE);
                menuButtons[2].setVisibility(View.VISIBLE);
                menuButtons[3].setVisibility(View.VISIBLE);
                menuButtons[4].setVisibility(View.VISIBLE);
            }
            if (menuSelection == 2) {
                menuButtons[10].setVisibility(View.VISIBLE);
                menuButtons[11].setVisibility(View.VISIBLE);
                menuButtons[12].setVisibility(View.VISIBLE);
                menuButtons[13].setVisibility(View.VISIBLE);
                menuButtons[14].setVisibility(View.VISIBLE);
            }
        }
        // Runs on every resume so a newly chosen assistant shows its icon before the button is
        // tapped.
        refreshAssistantButton();

        isFirstTime = false;
    }

    /**
     * Applies menuSelection to the four menu layouts. Menu 1 shows layout4_1 and layout4_2 and
     * hides layout4_3 and layout4_4; any other value does the reverse. It resets the switch icon
     * and records the applied value, so repeated calls with an unchanged selection do nothing.
     */
    private void initMenuSettings() {

        if (originalMenuSelection != menuSelection) {
            if (menuSelection == 1) {
                layout4_1.setVisibility(View.VISIBLE);
                layout4_2.setVisibility(View.VISIBLE);
                layout4_3.setVisibility(View.GONE);
                layout4_4.setVisibility(View.GONE);
            } else {
                layout4_1.setVisibility(View.GONE);
                layout4_2.setVisibility(View.GONE);
                layout4_3.setVisibility(View.VISIBLE);
                layout4_4.setVisibility(View.VISIBLE);
            }
            menuSwiftButton.setImageResource(R.drawable.menu_switch_1);
            originalMenuSelection = menuSelection;
        }
    }

    /**
     * Undoes registerReceivers; the receiver is registered exactly once, in onCreate, so the pair
     * stays balanced over the activity's life.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        activity.unregisterReceiver(internalReceiver);
    }

    public void onStop() {
        super.onStop();

    }

    public void onStart() {
        super.onStart();

    }

    /**
     * Rebuilds the recent row from the recentPackages preference, a list of package names each
     * followed by ';'; e.g. "a;b;c;" splits into three names, since split drops the trailing empty
     * part. At most eight names are shown, and AsyncTaskRecentApps fills each slot in the
     * background. position is the slot whose alpha and scale are reset to 1 after it is refilled:
     * 0 for ordinary refreshes, or the removed slot after an uninstall.
     */
    void recentButtonsOnClick(int position) {
        String recentPackages = sharedPrefs.getString("recentPackages", "");
        if (!recentPackages.equals(lastRecentPackages)) {
            String[] recentApps = sharedPrefs.getString("recentPackages", "").split(";");
            String newPackages = sharedPrefs.getString("newPackages", "");
            for (int i = 0; i < recentApps.length && i <= recentButtons.length - 1; i++) {
                // A package counts as new when newPackages contains its name followed by ';'.
                // Empty names, from adjacent separators, never get a badge.
                if (!recentApps[i].isEmpty() && newPackages.contains(recentApps[i] + ";"))
                    newImageViews[i].setVisibility(View.VISIBLE);
                else
                    newImageViews[i].setVisibility(View.INVISIBLE);
                // Each task splits the preference again in its constructor and takes the name at
                // index i, so the preference must not change between this split and the task's
                // construction.
                AsyncTaskRecentApps task = new AsyncTaskRecentApps(i, position);
                task.execute();
            }

            // When fewer packages than slots exist, the trailing slots get a blank icon, an
            // empty label, no badge and no listeners. Otherwise they would keep the icon, badge
            // or launch of a package that was removed.
            if (recentApps.length < recentButtons.length) {
                for (int i = recentApps.length; i < recentButtons.length; i++) {
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_144);
                    recentButtons[i].setBackground(Utility.scaleIcon(activity, bitmap, screenWidth, 9));
                    recentTexts[i].setText("");
                    newImageViews[i].setVisibility(View.INVISIBLE);
                    recentButtons[i].setOnClickListener(null);
                    recentButtons[i].setOnLongClickListener(null);
                    recentButtons[i].setOnTouchListener(null);
                    recentTexts[i].setOnClickListener(null);
                    if (position == i) {
                        recentButtons[position].setAlpha(1f);
                        recentButtons[position].setScaleX(1f);
                        recentButtons[position].setScaleY(1f);
                        recentTexts[position].setAlpha(1f);
                        recentTexts[position].setScaleX(1f);
                        recentTexts[position].setScaleY(1f);
                    }
                }
            }
            // Recorded only after the full rebuild, so a later call with the same value returns
            // early.
            lastRecentPackages = recentPackages;
        }

        // The more icon is redrawn on every call, even when the row itself was not rebuilt.
        Bitmap moreBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.more_apps);
        moreImageview.setImageDrawable(Utility.scaleIcon(activity, moreBitmap, screenWidth, 9));
    }

    /**
     * One receiver covers app-list, headphone, notification-listener, battery and network
     * broadcasts. Each action is compared in turn, so an intent runs only the branch that matches
     * it.
     */
    private void registerReceivers() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("appInfoAddEvent");
        filter.addAction("appInfoRemoveEvent");
        filter.addAction("com.galmera.assistant.ActionHeadphonePlugged");
        filter.addAction("com.galmera.assistant.ActionHeadphoneUnplugged");
        filter.addAction("com.aircommands.pro.NOTIFICATION_LISTENER");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        internalReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("appInfoRemoveEvent")) {

                }

                // A newly added app re-renders the row, which only does work when recentPackages
                // changed since the last render.
                if (intent.getAction().equals("appInfoAddEvent")) {
                    recentButtonsOnClick(0);
                }

                // Plugging in always shows the row and the headphone button. Unplugging hides the
                // button, and hides the row only if the assistant button is not using it.
                if (intent.getAction().equals("com.galmera.assistant.ActionHeadphonePlugged")) {
                    headsetPlugged = true;

                    layout6.setVisibility(View.VISIBLE);
                    headphoneImagebutton.setVisibility(View.VISIBLE);
                }
                if (intent.getAction().equals("com.galmera.assistant.ActionHeadphoneUnplugged")) {
                    headsetPlugged = false;
                    headphoneImagebutton.setVisibility(View.GONE);
                    if (!isGoogleNowOn)
                        layout6.setVisibility(View.GONE);
                }

                // The notification listener's broadcast rebuilds the strip from the database.
                if (intent.getAction().equals("com.aircommands.pro.NOTIFICATION_LISTENER")) {
                    refreshNotificationLayout();
                }
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current status arrives soon
                // after registration and the icon is correct without waiting for a change. The
                // charging background is a frame animation and must be started explicitly. A
                // missing status extra defaults to 0 and is shown as not charging.
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
                        iconImageview.setBackgroundResource(R.drawable.panda_eating);
                        AnimationDrawable frameAnimation = (AnimationDrawable) iconImageview.getBackground();
                        frameAnimation.start();
                    } else {
                        iconImageview.setBackgroundResource(R.drawable.panda_96x96);
                    }

                }

                // Any of the three network broadcasts refreshes the Wi-Fi icons, since each can
                // follow a change of the Wi-Fi radio state.
                if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    getWifiConnectionStatus();
                }
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    getWifiConnectionStatus();
                }
                if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    getWifiConnectionStatus();
                }
            }
        };
        registerReceiver(internalReceiver, filter);
    }

    /**
     * Reads stored notifications and fills up to four icon slots in layout3. An empty result hides
     * layout3 and shows the recent labels instead, and entries after the fourth are not displayed.
     */
    private void refreshNotificationLayout() {

        //Get notification infomation from db
        AppInfoDataSource appInfoDataSource = new AppInfoDataSource(activity);
        appInfoDataSource.open();

        final List<NotificationInfo> notificationInfoList = appInfoDataSource.getNotificationList();
        // When the shared live list is empty, this drops from the local list the first stored
        // entry whose package is neither the gallery package nor one that Utility.isPhonePackages
        // accepts. The loop breaks after that first removal, so at most one entry is dropped per
        // refresh.
        if (Utility.notificationList.size() == 0) {
            String galleryPackage = sharedPrefs.getString("galleryPackage", "");
            for (int i = 0; i < notificationInfoList.size(); i++) {
                String packName = notificationInfoList.get(i).getNotificationPackage();
                if (!galleryPackage.equals(packName) && !Utility.isPhonePackages(packName)) {
                    notificationInfoList.remove(i);
                    break;
                }
            }
        }

        // The list has already been read into memory, so it stays usable after the data source is
        // closed.
        appInfoDataSource.close();

        if (notificationInfoList.size() == 0) {
            layout3.setVisibility(View.GONE);
            setRecentTextsVisible(View.VISIBLE);
        } else {
            layout3.setVisibility(View.VISIBLE);
            setRecentTextsVisible(View.GONE);

            //Get all the notification icons
            final ImageButton notificationImageButton1 = (ImageButton) findViewById(R.id.notification_imageButton1);
            final ImageButton notificationImageButton2 = (ImageButton) findViewById(R.id.notification_imageButton2);
            final ImageButton notificationImageButton3 = (ImageButton) findViewById(R.id.notification_imageButton3);
            final ImageButton notificationImageButton4 = (ImageButton) findViewById(R.id.notification_imageButton4);

            final LinearLayout llNotificationDot1 = (LinearLayout) findViewById(R.id.ll_notification_dot1);
            final LinearLayout llNotificationDot2 = (LinearLayout) findViewById(R.id.ll_notification_dot2);
            final LinearLayout llNotificationDot3 = (LinearLayout) findViewById(R.id.ll_notification_dot3);
            final LinearLayout llNotificationDot4 = (LinearLayout) findViewById(R.id.ll_notification_dot4);

            TextView notificationNumberTextview1 = (TextView) findViewById(R.id.notification_number_textview1);
            TextView notificationNumberTextview2 = (TextView) findViewById(R.id.notification_number_textview2);
            TextView notificationNumberTextview3 = (TextView) findViewById(R.id.notification_number_textview3);
            TextView notificationNumberTextview4 = (TextView) findViewById(R.id.notification_number_textview4);

            RelativeLayout notificationLayout1 = (RelativeLayout) findViewById(R.id.notification_layout1);
            RelativeLayout notificationLayout2 = (RelativeLayout) findViewById(R.id.notification_layout2);
            RelativeLayout notificationLayout3 = (RelativeLayout) findViewById(R.id.notification_layout3);
            RelativeLayout notificationLayout4 = (RelativeLayout) findViewById(R.id.notification_layout4);

            // All four slots start invisible, so a slot left over from an earlier, longer list
            // disappears; each block below reveals one slot only when the list is long enough.
            notificationLayout1.setVisibility(View.INVISIBLE);
            notificationLayout2.setVisibility(View.INVISIBLE);
            notificationLayout3.setVisibility(View.INVISIBLE);
            notificationLayout4.setVisibility(View.INVISIBLE);

            // Logs every package in the final list, after the filter above.
            for (int i = 0; i < notificationInfoList.size(); i++) {
                Log.d("Panda", "NotificationPackage = " + notificationInfoList.get(i).getNotificationPackage());
            }

            // Slot 1 shows the first entry: the count text, the app icon drawn at screenWidth /
            // 12, and a tap handler that hides the slot's dot and then plays the disappear
            // animation. If the package is no longer installed, NameNotFoundException leaves the
            // slot visible but without a new icon or tap handler.
            if (notificationInfoList.size() >= 1) {
                notificationLayout1.setVisibility(View.VISIBLE);
                notificationImageButton1.setVisibility(View.VISIBLE);
                llNotificationDot1.setVisibility(View.VISIBLE);

                final String notificationPackage1 = notificationInfoList.get(0).getNotificationPackage();
                final int notificationNumber1 = notificationInfoList.get(0).getNotificationNumber();

                setNotificationNumber(notificationNumberTextview1, notificationNumber1, notificationPackage1);

                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(notificationPackage1);
                    Bitmap applicationIcon = Utility.drawIcon(icon, screenWidth / 12);
                    notificationImageButton1.setBackground(new BitmapDrawable(getResources(), applicationIcon));
                    notificationImageButton1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            llNotificationDot1.setVisibility(View.INVISIBLE);
                            scaleToDisappear((ImageButton) v, notificationPackage1);
                        }

                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Same as slot 1, for the second entry.
            if (notificationInfoList.size() >= 2) {
                notificationLayout2.setVisibility(View.VISIBLE);
                notificationImageButton2.setVisibility(View.VISIBLE);
                llNotificationDot2.setVisibility(View.VISIBLE);

                final String notificationPackage2 = notificationInfoList.get(1).getNotificationPackage();
                final int notificationNumber2 = notificationInfoList.get(1).getNotificationNumber();

                setNotificationNumber(notificationNumberTextview2, notificationNumber2, notificationPackage2);

                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(notificationPackage2);
                    Bitmap applicationIcon = Utility.drawIcon(icon, screenWidth / 12);
                    notificationImageButton2.setBackground(new BitmapDrawable(getResources(), applicationIcon));
                    notificationImageButton2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            llNotificationDot2.setVisibility(View.INVISIBLE);
                            scaleToDisappear((ImageButton) v, notificationPackage2);
                        }

                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Same as slot 1, for the third entry.
            if (notificationInfoList.size() >= 3) {
                notificationLayout3.setVisibility(View.VISIBLE);
                notificationImageButton3.setVisibility(View.VISIBLE);
                llNotificationDot3.setVisibility(View.VISIBLE);

                final String notificationPackage3 = notificationInfoList.get(2).getNotificationPackage();
                final int notificationNumber3 = notificationInfoList.get(2).getNotificationNumber();

                setNotificationNumber(notificationNumberTextview3, notificationNumber3, notificationPackage3);

                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(notificationPackage3);
                    Bitmap applicationIcon = Utility.drawIcon(icon, screenWidth / 12);
                    notificationImageButton3.setBackground(new BitmapDrawable(getResources(), applicationIcon));
                    notificationImageButton3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            llNotificationDot3.setVisibility(View.INVISIBLE);
                            scaleToDisappear((ImageButton) v, notificationPackage3);
                        }

                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Same as slot 1, for the fourth entry; any entries after it get no slot.
            if (notificationInfoList.size() >= 4) {
                notificationLayout4.setVisibility(View.VISIBLE);
                notificationImageButton4.setVisibility(View.VISIBLE);
                llNotificationDot4.setVisibility(View.VISIBLE);

                final String notificationPackage4 = notificationInfoList.get(3).getNotificationPackage();
                final int notificationNumber4 = notificationInfoList.get(3).getNotificationNumber();

                setNotificationNumber(notificationNumberTextview4, notificationNumber4, notificationPackage4);

                try {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(notificationPackage4);
                    Bitmap applicationIcon = Utility.drawIcon(icon, screenWidth / 12);
                    notificationImageButton4.setBackground(new BitmapDrawable(getResources(), applicationIcon));
                    notificationImageButton4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            llNotificationDot4.setVisibility(View.INVISIBLE);
                            scaleToDisappear((ImageButton) v, notificationPackage4);
                        }

                    });
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Zooms in the ten buttons of the active half. The first index is 0 for menu 1 and 10 for menu
     * 2, so menu 2 animates buttons 10 to 19. Each button is set VISIBLE when its own animation
     * ends. A listener set just after startAnimation still receives the end, because the animation
     * only runs on later frames.
     */
    private void setMenuButtonsAnimation() {

        final int firstButtonIndex = menuSelection == 1 ? 0 : 10;

        //Add animation for the selected menu's buttons
        final Animation animation1 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 0].startAnimation(animation1);
        // Final copy of the first index so the anonymous listeners below can use it.
        final int menuID = firstButtonIndex;
        animation1.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 0].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation2 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 1].startAnimation(animation2);
        animation2.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 1].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation3 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 2].startAnimation(animation3);
        animation3.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 2].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation4 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 3].startAnimation(animation4);
        animation4.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 3].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation5 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 4].startAnimation(animation5);
        animation5.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 4].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation6 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 5].startAnimation(animation6);
        animation6.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 5].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation7 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 6].startAnimation(animation7);
        animation7.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 6].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation8 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 7].startAnimation(animation8);
        animation8.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 7].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation9 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 8].startAnimation(animation9);
        animation9.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 8].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        final Animation animation10 = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_400);
        menuButtons[firstButtonIndex + 9].startAnimation(animation10);
        animation10.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                menuButtons[menuID + 9].setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });

        //recentButtons
        Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.zoom_in_200);
        recentButtons[0].startAnimation(animation);
    }

    /**
     * Plays the shrink animation on a tapped notification icon and acts when it ends, leaving the
     * icon invisible. The gallery package is launched directly and its stored rows are cleared.
     * Otherwise, with exactly one live notification in Utility.notificationList, that
     * notification's content intent is sent and a cancel broadcast follows; with zero or several,
     * DialogMessageInfo opens instead. The one-notification path uses entry 0 of the shared list,
     * whichever package was tapped.
     */
    private void scaleToDisappear(ImageButton v, final String packageName) {
        final ImageButton view = v;
        final Animation animation = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.scale_to_disappear);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation a) {

            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Logged when the animation ends, so the log entry follows the visual feedback
                // rather than the tap itself.
                Utility.sendUserAction(activity, "Home/Notifications");
                view.setVisibility(View.INVISIBLE);
                String galleryPackage = sharedPrefs.getString("galleryPackage", "");
                if (galleryPackage.equals(packageName)) {
                    Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
                    startActivity(intentApp);
                    AppInfoDataSource appInfoDataSource = new AppInfoDataSource(activity);
                    appInfoDataSource.open();
                    appInfoDataSource.clearNotification(packageName);
                    appInfoDataSource.close();
                } else if (Utility.notificationList.size() == 1) {
                    StatusBarNotification statusBarNotification = Utility.notificationList.get(0).getStatusBarNotification();
                    Notification notification = statusBarNotification.getNotification();
                    // contentIntent is the PendingIntent the posting app attached to open its own
                    // screen.
                    PendingIntent pendingIntent = notification.contentIntent;

                    try {
                        Intent intent = new Intent();
                        // Sending with an empty Intent adds no extras. If the sender is no longer
                        // accepted, CanceledException skips the cancel broadcast too, since both
                        // share the try block.
                        pendingIntent.send(activity, 0, intent);

                        // Same two ways of naming the notification as in the clear-all handler:
                        // package, tag and id before Lollipop, the key from Lollipop on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            Intent cancelIntent = new Intent("com.galmera.assistant.ActionCancelNotification");
                            cancelIntent.putExtra("packageName", statusBarNotification.getPackageName());
                            cancelIntent.putExtra("tag", statusBarNotification.getTag());
                            cancelIntent.putExtra("id", statusBarNotification.getId());
                            activity.sendBroadcast(cancelIntent);
                        } else {
                            String key = statusBarNotification.getKey();
                            Intent cancelIntent = new Intent("com.galmera.assistant.ActionCancelNotification");
                            cancelIntent.putExtra("key", key);
                            activity.sendBroadcast(cancelIntent);
                        }
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }

                    // Runs whether or not sending succeeded; Utility decides which packages need
                    // this extra clearing step.
                    if (Utility.isPackagesCantCancelled(statusBarNotification.getPackageName()))
                        Utility.clearNotificationPackagesCantCancelled(activity, statusBarNotification.getPackageName());
                } else {
                    Intent intent = new Intent(activity, DialogMessageInfo.class);
                    startActivity(intent);
                }
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }

    /**
     * Shows open, uninstall and info actions for a long-pressed recent app; view is the shaken
     * button, and its animation is cleared when the menu closes.
     */
    private void popMenu(final View view, final String recentApp) {
        final String packageName = recentApp;

        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.app_pop_menu, popup.getMenu());

        // Force the popup menu to show item icons
        try {
            Field[] fields = popup.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Open launches the package. Uninstall starts the system uninstaller under request
                // 100. Info opens DialogAppInfo under request 101.
                switch (item.getItemId()) {
                    case R.id.item_open:
                        Utility.launchPackage(activity, packageName);
                        break;
                    case R.id.item_uninstall:
                        // Both fields are set so that the onResume after the uninstaller skips the
                        // row refresh, and request 100's result removes this package from the row.
                        uninstallingPackage = packageName;
                        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                        intent.setData(Uri.parse("package:" + packageName));
                        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                        startActivityForResult(intent, 100);
                        backFromUninstall = true;
                        break;
                    case R.id.item_info:
                        launchAppInfoDialog(packageName);
                        break;
                    default:
                        break;
                }
                // Returning true marks every item click as handled, including ids this switch does
                // not know.
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Stops the shake started by the long click, whether an item was chosen or the
                // menu was dismissed.
                view.clearAnimation();
            }
        });

        popup.show();
    }

    /**
     * Loads the package's stored AppInfo and passes its name, version, date and size to
     * DialogAppInfo under request 101; onActivityResult can turn that result into an uninstall.
     */
    public void launchAppInfoDialog(String packageName) {

        AppInfoDataSource appInfoDataSource = new AppInfoDataSource(activity);
        appInfoDataSource.open();
        AppInfo appInfo = appInfoDataSource.getAppInfo(packageName);
        appInfoDataSource.close();

        Intent intentApp = new Intent(activity, DialogAppInfo.class);
        intentApp.putExtra("name", appInfo.getAppName());
        intentApp.putExtra("version", appInfo.getAppVersion());
        intentApp.putExtra("date", appInfo.getAppDate());
        intentApp.putExtra("size", appInfo.getAppSize());
        intentApp.putExtra("package", packageName);

        startActivityForResult(intentApp, 101);
    }

    /**
     * Handles three request codes: 101 from the app info dialog, 100 from the system uninstaller
     * and 103 with speech results. Results other than RESULT_OK are ignored for all three.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 101 && resultCode == RESULT_OK) {
            // A 101 result carries the package to uninstall in the "uninstall" extra. A non-empty
            // value starts the same uninstall request (100) as the popup menu, setting
            // backFromUninstall as well.
            uninstallingPackage = data.getStringExtra("uninstall");

            if (!uninstallingPackage.isEmpty()) {

                //Uninstall uninstallingPackage
                Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
                intent.setData(Uri.parse("package:" + uninstallingPackage));
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
                startActivityForResult(intent, 100);
                backFromUninstall = true;

            }
        }

        // EXTRA_RETURN_RESULT makes the uninstaller report its outcome, so RESULT_OK here means
        // the package was removed and the row can drop it.
        if (requestCode == 100 && resultCode == RESULT_OK) {

            uninstallAppAnimation();
        }

        // Only the first recognition result is used, as a web search query started in a new task.
        if (requestCode == 103 && resultCode == RESULT_OK) {

            if (data != null) {
                List<String> voice = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String voiceCommand = voice.get(0);
                Log.d("Panda", "voiceCommand = " + voiceCommand);
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, voiceCommand);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Finds the removed package in the row as last rendered and, when its slot index is below
     * eight, deletes "name;" from the stored recentPackages; e.g. removing b from "a;b;c;" leaves
     * "a;c;". 50 ms later backFromUninstall is cleared and the row is rebuilt with the removed
     * slot's index, so that slot's alpha and scale are reset after it refills. uninstallingPackage
     * is emptied whether or not a match was found.
     */
    private void uninstallAppAnimation() {
        String[] recentApps = lastRecentPackages.split(";");
        for (int i = 0; i < recentApps.length; i++) {
            if (recentApps[i].equals(uninstallingPackage) && i < recentButtons.length) {
                final int removedPosition = i;
                String recentPackages = sharedPrefs.getString("recentPackages", "");
                recentPackages = recentPackages.replace(uninstallingPackage + ";", "");
                // Committed before the delayed rebuild, which compares this new value against
                // lastRecentPackages and so sees a change.
                sharedPrefs.edit().putString("recentPackages", recentPackages).commit();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        backFromUninstall = false;
                        recentButtonsOnClick(removedPosition);
                    }
                }, 50);

            }
        }

        uninstallingPackage = "";
    }

    /**
     * Wires both menu halves. Each function has one button per half with the same behaviour, so a
     * change to one must be copied to its twin: flashlight 0/11, calculator 1/18, camera 2/12,
     * clock 3/13, settings 4/19, Wi-Fi 5/10, Bluetooth 6/15, airplane mode 7/16, gallery 8/17,
     * file manager 9/14.
     */
    private void settingsButtonOnClick() {
        menuButtons[0].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon stays on until the next onResume sets both flashlight buttons back to
                // off.
                menuButtons[0].setImageResource(R.drawable.flashlight_on);
                Intent flashlightIntent = new Intent(activity, FlashlightActivity.class);
                activity.startActivity(flashlightIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Flashlight");
            }
        });
        menuButtons[11].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                menuButtons[11].setImageResource(R.drawable.flashlight_on);
                Intent flashlightIntent = new Intent(activity, FlashlightActivity.class);
                activity.startActivity(flashlightIntent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Flashlight");
            }
        });
        menuButtons[1].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The calculator, clock, gallery and file manager buttons launch the package
                // stored in their preference through its launcher intent.
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("calculatorPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Calculator");
            }
        });
        menuButtons[18].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("calculatorPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Calculator");
            }
        });
        menuButtons[2].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a stored cameraClass the camera package's launcher intent is used; with
                // one, that exact component is started in a new task.
                if (sharedPrefs.getString("cameraClass", "").isEmpty()) {
                    Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("cameraPackage", ""));
                    startActivity(intentApp);
                } else {
                    Intent intentApp = new Intent();
                    intentApp.setClassName(sharedPrefs.getString("cameraPackage", ""), sharedPrefs.getString("cameraClass", ""));
                    intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentApp);
                }
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Camera");
            }
        });
        menuButtons[12].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharedPrefs.getString("cameraClass", "").isEmpty()) {
                    Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("cameraPackage", ""));
                    startActivity(intentApp);
                } else {
                    Intent intentApp = new Intent();
                    intentApp.setClassName(sharedPrefs.getString("cameraPackage", ""), sharedPrefs.getString("cameraClass", ""));
                    intentApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intentApp);
                }
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Camera");
            }
        });

        menuButtons[3].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("clockPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Clock");
            }
        });
        menuButtons[13].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("clockPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Clock");
            }
        });
        menuButtons[4].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Settings, Wi-Fi, Bluetooth and airplane-mode buttons open the matching system
                // settings screen rather than toggling anything; their icons change only through
                // the status refreshes.
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Settings");
            }
        });
        menuButtons[19].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Settings");
            }
        });
        menuButtons[5].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/WIFI");
            }
        });
        menuButtons[10].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/WIFI");
            }
        });
        menuButtons[6].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentBluetooth);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Bluetooth");
            }
        });
        menuButtons[15].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentBluetooth = new Intent();
                intentBluetooth.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                startActivity(intentBluetooth);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Bluetooth");
            }
        });
        menuButtons[7].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Airplane_Mode");
            }
        });
        menuButtons[16].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Airplane_Mode");
            }
        });

        menuButtons[8].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("galleryPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Gallery");
            }
        });
        menuButtons[17].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("galleryPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/Gallery");
            }
        });
        menuButtons[9].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("fileManagerPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/FileManager");
            }
        });
        menuButtons[14].setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intentApp = activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(sharedPrefs.getString("fileManagerPackage", ""));
                startActivity(intentApp);
                Utility.sendUserAction(DialogPanda.this, "Home/Utility/FileManager");
            }
        });
    }

    /**
     * Collapses layout3 from its measured height to 0 over 50 ms, after a 200 ms delay. It then
     * hides the layout, restores the original height so the next display is full size, and shows
     * the recent labels again.
     */
    private void disappearNotificationLayout() {

        // Captured before animating; both the shrink and the restore at the end use this one
        // value.
        final int layoutHeight = layout3.getHeight();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutHeight, 0);
        valueAnimator.setDuration(50);
        valueAnimator.setStartDelay(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = layout3.getLayoutParams();
                params.height = value;
                layout3.setLayoutParams(params);
            }
        });

        valueAnimator.addListener(new ValueAnimator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                layout3.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = layout3.getLayoutParams();
                params.height = layoutHeight;
                layout3.setLayoutParams(params);
                setRecentTextsVisible(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        valueAnimator.start();
    }

    /**
     * Lists music apps from the database in a dialog. Each row string is the package and name
     * joined by ';' for SimpleArrayAdapterWithIcon. The clicked index picks the package from the
     * same local list, which shadows the field of the same name, so rows and list must keep the
     * same order.
     */
    private void popMusicAppsMenu() {

        List<String> appItems = new ArrayList<String>();

        AppInfoDataSource appInfoDataSource = new AppInfoDataSource(activity);
        appInfoDataSource.open();
        final List<AppInfo> appInfoList = appInfoDataSource.getMusicAppList(activity);
        appInfoDataSource.close();

        for (AppInfo appInfo : appInfoList) {
            appItems.add(appInfo.getAppPackage() + ";" + appInfo.getAppName());
        }

        ListAdapter adapter = new SimpleArrayAdapterWithIcon(activity, appItems);

        new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.select_player)).setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {
                        Utility.launchPackage(activity, appInfoList.get(item).getAppPackage());
                    }
                }).show();
    }


    /**
     * Applies one visibility to every recent label, the four misc labels and the more label, then
     * always hides the eighth recent label; e.g. VISIBLE leaves slot 8 without a label.
     */
    private void setRecentTextsVisible(int visible) {

        for (int i = 0; i < recentTexts.length; i++)
            recentTexts[i].setVisibility(visible);

        for (int i = 0; i < miscTextviews.length; i++)
            miscTextviews[i].setVisibility(visible);

        moreTextview.setVisibility(visible);
        recentTexts[7].setVisibility(View.GONE);
    }

    /**
     * Reflects only whether the Wi-Fi radio is switched on, not whether it is connected, and
     * updates both Wi-Fi buttons (5 and 10).
     */
    private void getWifiConnectionStatus() {

        boolean isWifiEnable = wifiManager.isWifiEnabled();
        if (isWifiEnable) {
            menuButtons[5].setImageResource(R.drawable.wifi_on);
            menuButtons[10].setImageResource(R.drawable.wifi_on);
        } else {
            menuButtons[5].setImageResource(R.drawable.wifi_off);
            menuButtons[10].setImageResource(R.drawable.wifi_off);
        }
    }

    /**
     * Toggles between the two layouts of the active menu. For menu 1, a visible layout4_1 is
     * hidden and layout4_2 shown with menu_switch_2; otherwise the reverse happens with
     * menu_switch_1. Menu 2 does the same with layout4_3 and layout4_4. After initMenuSettings has
     * shown both layouts of the pair, the first tap hides the first one.
     */
    private void refreshMenuSettings() {

        if (menuSelection == 1) {

            if (layout4_1.getVisibility() == View.VISIBLE) {
                layout4_1.setVisibility(View.GONE);
                layout4_2.setVisibility(View.VISIBLE);
                menuSwiftButton.setImageResource(R.drawable.menu_switch_2);
            } else {
                layout4_1.setVisibility(View.VISIBLE);
                layout4_2.setVisibility(View.GONE);
                menuSwiftButton.setImageResource(R.drawable.menu_switch_1);
            }

        } else {

            if (layout4_3.getVisibility() == View.VISIBLE) {
                layout4_3.setVisibility(View.GONE);
                layout4_4.setVisibility(View.VISIBLE);
                menuSwiftButton.setImageResource(R.drawable.menu_switch_2);
            } else {
                layout4_3.setVisibility(View.VISIBLE);
                layout4_4.setVisibility(View.GONE);
                menuSwiftButton.setImageResource(R.drawable.menu_switch_1);
            }

        }
    }

    /**
     * Writes the count as decimal text, e.g. 3 becomes "3"; gallery and other packages are written
     * the same way.
     */
    private void setNotificationNumber(TextView numberTextView, int number, String notificationPackage) {
        String galleryPackage = sharedPrefs.getString("galleryPackage", "");
        if (notificationPackage.equals(galleryPackage)) {
            numberTextView.setText(String.valueOf(number));
        } else
            numberTextView.setText(String.valueOf(number));
    }

    /**
     * Reads the chosen assistant package and styles the voice button by its position in
     * Utility.assistantPackages. Index 0 gets the microphone on a white circle selector. The
     * listed indexes get microphone_48 drawn over the app's own icon. Any other package shows only
     * the app icon under a transparent overlay.
     */
    private void refreshAssistantButton() {

        assistantPackage = sharedPrefs.getString("assistantPackages", "");
        if (assistantPackage.equals(Utility.assistantPackages[0])) {
            voiceImagebutton.setImageResource(R.drawable.google_microphone);
            voiceImagebutton.setBackgroundResource(R.drawable.circle_shape_white_selector);
        } else if (assistantPackage.equals(Utility.assistantPackages[1])
                || assistantPackage.equals(Utility.assistantPackages[2])
                || assistantPackage.equals(Utility.assistantPackages[4])
                || assistantPackage.equals(Utility.assistantPackages[5])
                || assistantPackage.equals(Utility.assistantPackages[6])
                || assistantPackage.equals(Utility.assistantPackages[7])
                || assistantPackage.equals(Utility.assistantPackages[8])
                || assistantPackage.equals(Utility.assistantPackages[19])
                || assistantPackage.equals(Utility.assistantPackages[21])
                || assistantPackage.equals(Utility.assistantPackages[23])
                || assistantPackage.equals(Utility.assistantPackages[24])
                || assistantPackage.equals(Utility.assistantPackages[30])
                || assistantPackage.equals(Utility.assistantPackages[31])
                || assistantPackage.equals(Utility.assistantPackages[32])
                || assistantPackage.equals(Utility.assistantPackages[34])
                || assistantPackage.equals(Utility.assistantPackages[35])
                || assistantPackage.equals(Utility.assistantPackages[38])
                || assistantPackage.equals(Utility.assistantPackages[39])
                || assistantPackage.equals(Utility.assistantPackages[42])
                || assistantPackage.equals(Utility.assistantPackages[43])
                || assistantPackage.equals(Utility.assistantPackages[45])
                || assistantPackage.equals(Utility.assistantPackages[47])
                || assistantPackage.equals(Utility.assistantPackages[49])
                || assistantPackage.equals(Utility.assistantPackages[50])
                || assistantPackage.equals(Utility.assistantPackages[52])
                || assistantPackage.equals(Utility.assistantPackages[53])) {
            voiceImagebutton.setImageResource(R.drawable.microphone_48);
            Drawable icon = Utility.getAppIcon(activity, assistantPackage);
            voiceImagebutton.setBackground(icon);
        } else {
            Drawable icon = Utility.getAppIcon(activity, assistantPackage);
            voiceImagebutton.setImageResource(R.drawable.app_shape_transparent);
            voiceImagebutton.setBackground(icon);
        }
    }

    /**
     * Loads one recent slot's icon and label off the main thread, then binds them together with
     * click, touch and long-click handlers. appPosition is the slot to fill; animPosition is the
     * slot whose alpha and scale are reset after binding.
     */
    private class AsyncTaskRecentApps extends AsyncTask<String, String, String> {

        String response = "";
        String applicationName = "";
        Drawable applicationIcon = null;
        String recentApp = "";
        int appPosition = 0;
        int animPosition;

        AsyncTaskRecentApps(int appPosition, int animPosition) {
            this.appPosition = appPosition;
            this.animPosition = animPosition;

            // The index is below the split length because recentButtonsOnClick bounds its loop by
            // the same split.
            recentApp = sharedPrefs.getString("recentPackages", "").split(";")[this.appPosition];
        }

        @Override
        protected String doInBackground(String... params) {
            // response is set to OK before the lookups, so onPostExecute binds the slot even when
            // the package is gone. It then uses whatever name and icon were set before
            // NameNotFoundException.
            response = "OK";
            try {
                final String recentPackage = recentApp;
                Log.d("Panda", "recentPackage added = " + recentPackage);
                // An icon from Utility.getAppInternalIcon is preferred; only when it returns null
                // is the package manager's icon drawn at screenWidth / 9.
                applicationIcon = Utility.getAppInternalIcon(activity, recentPackage);
                if (applicationIcon == null) {
                    Drawable icon = activity.getPackageManager().getApplicationIcon(recentPackage);
                    Bitmap applicationIconBitmap = Utility.drawIcon(icon, screenWidth / 9);
                    applicationIcon = new BitmapDrawable(getResources(), applicationIconBitmap);
                }
                final ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(recentPackage, 0);
                applicationName = (String) (ai != null ? activity.getPackageManager().getApplicationLabel(ai) : "(unknown)");
                // Removes every occurrence of "Google " from the label, so "Google X" shows as "X"
                // under the icon.
                applicationName = applicationName.replace("Google ", "");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("OK")) {
                final String recentPackage = recentApp;
                recentTexts[appPosition].setText(applicationName);
                recentButtons[appPosition].setBackground(applicationIcon);
                // The launch waits Utility.launchAppDelayTime milliseconds after the tap, and the
                // analytics tag includes the shown label.
                recentButtons[appPosition].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("Panda", "recentPackage = " + recentPackage);
                        Utility.sendUserAction(activity, "Home/Recent/" + applicationName);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Utility.launchPackage(activity, recentPackage);
                            }
                        }, Utility.launchAppDelayTime);
                    }
                });
                // Draws a selection overlay while pressed and removes it on release or cancel;
                // returning false lets click and long-click handling continue as normal.
                recentButtons[appPosition].setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                recentButtons[appPosition].setImageResource(R.drawable.app_shape_select);
                                break;
                            case MotionEvent.ACTION_UP:
                                recentButtons[appPosition].setImageResource(R.drawable.app_shape_transparent);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                recentButtons[appPosition].setImageResource(R.drawable.app_shape_transparent);
                                break;
                        }
                        return false;
                    }
                });
                // Tapping the label launches the same package after the same delay, without the
                // analytics call.
                recentTexts[appPosition].setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.d("Panda", "recentPackage = " + recentPackage);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Utility.launchPackage(activity, recentPackage);
                            }
                        }, Utility.launchAppDelayTime);
                    }
                });

                // Shakes the icon and opens the popup for this slot's package. Returning true
                // consumes the long press, so the click listener does not also launch the app.
                recentButtons[appPosition].setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View view) {
                        Animation shake = AnimationUtils.loadAnimation(activity, R.anim.shake);
                        view.startAnimation(shake);
                        popMenu(view, recentApp);
                        return true;
                    }
                });

                // Only the slot named by animPosition is reset to full alpha and scale; other
                // slots keep their current values.
                if (appPosition == animPosition) {
                    recentButtons[animPosition].setAlpha(1f);
                    recentButtons[animPosition].setScaleX(1f);
                    recentButtons[animPosition].setScaleY(1f);
                    recentTexts[animPosition].setAlpha(1f);
                    recentTexts[animPosition].setScaleX(1f);
                    recentTexts[animPosition].setScaleY(1f);
                }
            }
        }
    }

}
