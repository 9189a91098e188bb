/*
 * Builds the quick panel under Robolectric against the shadow package manager, memory info,
 * preferences and notification listener, then checks what each area of the panel shows and starts.
 * install registers a package with a label, a 48×48 bitmap icon and a launcher Main activity.
 * installAndAnnounce also delivers the package-added broadcast that the recent row reacts to. open
 * builds and resumes the activity, keeps the controller for later pause and resume, and idles 1.1
 * s. clickAndSee reports what a click started.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galmera.assistant.receivers.PackageChangeBroadcast;
import com.galmera.assistant.services.NotificationListener;
import com.galmera.assistant.utils.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The quick panel (DialogPanda) as the floating button opens it. */
@RunWith(RobolectricTestRunner.class)
public class DialogPandaTest {

    /**
     * These are the default preferences of the same application the panel runs in, so values
     * written here are what it reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open or by a test building the activity itself; later pause and resume go through it.
     */
    private ActivityController<DialogPanda> controller;
    private DialogPanda panda;

    @Before
    public void freshProcess() {
        // The live notification list is process-wide; each test starts as a new process would.
        Utility.notificationList.clear();
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        // Each package gets a plain bitmap icon; the adaptive icon test replaces it to cover other
        // drawable types.
        pm.setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter on Main lets launch intents for the package resolve to pkg +
        // ".Main", which the tests compare against.
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Installs the package and sends the broadcast Android sends for it. */
    private void installAndAnnounce(String pkg, String label) {
        install(pkg, label);
        new PackageChangeBroadcast().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        idle(100);
    }

    private void setMemoryUsed(int percent) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 1000;
        // Used share is (total - available) / total: for 63, availMem is 1000 - 630 = 370, so 630
        // of 1000, 63%, is in use.
        info.availMem = 1000 - percent * 10;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    private DialogPanda open() {
        controller = Robolectric.buildActivity(DialogPanda.class).setup();
        panda = controller.get();
        // Runs main-looper work due within 1.1 s so the views hold their first values before the
        // test reads them.
        idle(1100);
        return panda;
    }

    private View view(int id) {
        return panda.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int resOf(Drawable drawable) {
        // Comparing the resource a drawable was created from lets icon-state checks ask which
        // image is shown.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private void installTools() {
        // Each tool preference names a package installed as com.example plus the key, so those
        // buttons are expected to open com.example.<key>.Main.
        for (String tool : new String[]{"calculatorPackage", "cameraPackage", "clockPackage", "galleryPackage", "fileManagerPackage"}) {
            install("com.example." + tool, tool);
            prefs.edit().putString(tool, "com.example." + tool).commit();
        }
    }

    /** Colour of the gauge's finished arc as drawn. */
    private int arcColour() {
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        view(R.id.arc_progress1).draw(canvas);
        org.robolectric.shadows.ShadowCanvas drawn = shadowOf(canvas);
        // The last arc recorded on the canvas is read as the finished arc.
        return drawn.getDrawnArc(drawn.getArcPaintHistoryCount() - 1).paint.getColor();
    }

    /** What a click started: an activity class, a launched package's main activity, or an action. */
    private String clickAndSee(int id) {
        view(id).performClick();
        // Gives delayed launches 400 ms to happen before the started intent is read.
        idle(400);
        Intent next = shadowOf(app).getNextStartedActivity();
        // Settings buttons start intents with no component, so they are identified by their
        // action.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private void post(NotificationListener listener, String pkg, int id) {
        Intent open = new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(pkg, pkg + ".Main"));
        // Each content intent launches the package's Main activity, which the single-phone test
        // expects to see started.
        Notification notification = new Notification.Builder(app, "c").setContentTitle("t" + id).setContentText("x")
                .setContentIntent(PendingIntent.getActivity(app, id, open, PendingIntent.FLAG_IMMUTABLE)).build();
        listener.onNotificationPosted(new StatusBarNotification(pkg, pkg, id, null, 0, 0, notification,
                Process.myUserHandle(), null, ShadowSystem.currentTimeMillis()));
        // A short idle lets the panel refresh its notification row before the next post or check.
        idle(10);
    }

    @Test
    public void panelShowsRecentAppsAndOpensItsTools() {
        install("com.example.maps", "Google Maps");
        install("com.android.chrome", "Chrome");
        // "Google Maps" is expected to appear as just "Maps" in the recent slot.
        prefs.edit().putString("recentPackages", "com.example.maps;").commit();
        setMemoryUsed(63);
        open();

        assertEquals("Maps", text(R.id.recent_text1));
        assertEquals("com.example.maps.Main", clickAndSee(R.id.recent_button1));
        // With Chrome installed the Google apps area is visible, unlike the later test where no
        // Google package exists; the screen-lock button is hidden.
        assertEquals(View.VISIBLE, view(R.id.google_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.screenLock_button).getVisibility());
        view(R.id.memory_layout).performClick();
        Intent boost = shadowOf(app).getNextStartedActivity();
        assertEquals(BoostManagerActivity.class.getName(), boost.getComponent().getClassName());
        // The boost screen receives the usage as text, 63% from the memory info set above.
        assertEquals("63%", boost.getStringExtra("memoryUsagePercent"));
        assertEquals(DialogGoogleApps.class.getName(), clickAndSee(R.id.google_apps_button));
        assertEquals(AppManagerActivity.class.getName(), clickAndSee(R.id.uninstall_button));
        assertEquals(AppManagerActivity3.class.getName(), clickAndSee(R.id.more_layout));
        assertEquals(SplashActivity.class.getName(), clickAndSee(R.id.setting_layout));
        assertEquals(DialogCharging.class.getName(), clickAndSee(R.id.icon_imageview));
    }

    @Test
    public void installedAppJoinsTheRecentRowWithNewBadge() {
        install("com.example.notes", "Notes");
        prefs.edit().putString("recentPackages", "com.example.notes;").commit();
        open();
        assertEquals("Notes", text(R.id.recent_text1));
        // An app known only from recentPackages shows no new badge.
        assertEquals(View.INVISIBLE, view(R.id.newImageView1).getVisibility());

        // The announced install takes slot 1 with its badge visible, pushes Notes to slot 2 and
        // leaves slot 3 empty.
        installAndAnnounce("com.example.chess", "Chess");
        idle(100);
        assertEquals("Chess", text(R.id.recent_text1));
        assertEquals(View.VISIBLE, view(R.id.newImageView1).getVisibility());
        assertEquals("Notes", text(R.id.recent_text2));
        assertEquals(View.INVISIBLE, view(R.id.newImageView2).getVisibility());
        assertEquals("", text(R.id.recent_text3));
    }

    @Test
    public void longPressMenuOpensShowsInfoAndUninstalls() {
        installAndAnnounce("com.example.notes", "Notes");
        installAndAnnounce("com.example.chess", "Chess");
        open();
        // Both apps were announced, so Notes in slot 2 still shows its badge behind the newer
        // Chess.
        assertEquals(View.VISIBLE, view(R.id.newImageView2).getVisibility());
        view(R.id.recent_button2).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calling the popup's listener directly with menu items tests the actions without going
        // through the menu's views.
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();

        menu.onMenuItemClick(popup.getMenu().findItem(R.id.item_open));
        assertEquals("com.example.notes.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Info opens DialogAppInfo for a result, passing the app's label and package.
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.item_info));
        Intent info = shadowOf(panda).getNextStartedActivityForResult().intent;
        assertEquals(DialogAppInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("Notes", info.getStringExtra("name"));
        assertEquals("com.example.notes", info.getStringExtra("package"));

        // Passing back the "uninstall" extra that DialogAppInfo returns must make the panel start
        // the system uninstall for its package, again for a result.
        shadowOf(panda).receiveResult(info, DialogPanda.RESULT_OK, new Intent().putExtra("uninstall", "com.example.notes"));
        Intent uninstall = shadowOf(panda).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());

        // When that uninstall returns OK, Notes leaves recentPackages and slot 2 is emptied.
        shadowOf(panda).receiveResult(uninstall, DialogPanda.RESULT_OK, null);
        idle(100);
        assertEquals("com.example.chess;", prefs.getString("recentPackages", null));
        assertEquals("", text(R.id.recent_text2));
        // The emptied slot keeps neither the removed app's badge nor its launch.
        assertEquals(View.INVISIBLE, view(R.id.newImageView2).getVisibility());
        // Earlier starts are cleared so the null check below sees only what clicks on the emptied
        // slot started.
        shadowOf(app).clearNextStartedActivities();
        view(R.id.recent_button2).performClick();
        view(R.id.recent_text2).performClick();
        idle(400);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuSetOneButtonsOpenTheirToolsAndSwitchPages() {
        installTools();
        // cameraClass sends the camera button to com.example.Shoot instead of the camera package's
        // Main.
        prefs.edit().putString("cameraClass", "com.example.Shoot").commit();
        open();
        // Menu set one is the default in the test's own locale.
        assertEquals(View.VISIBLE, view(R.id.layout4_1).getVisibility());
        assertEquals(View.GONE, view(R.id.layout4_3).getVisibility());

        int[] buttons = {R.id.menu_button1, R.id.menu_button2, R.id.menu_button3, R.id.menu_button4, R.id.menu_button5,
                R.id.menu_button6, R.id.menu_button7, R.id.menu_button8, R.id.menu_button9, R.id.menu_button10};
        String[] opened = {FlashlightActivity.class.getName(), "com.example.calculatorPackage.Main", "com.example.Shoot",
                "com.example.clockPackage.Main", Settings.ACTION_SETTINGS, Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                "com.example.galleryPackage.Main", "com.example.fileManagerPackage.Main"};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(opened[i], clickAndSee(buttons[i]));
        // After its press the flashlight button shows flashlight_on.
        assertEquals(R.drawable.flashlight_on, resOf(((ImageView) view(R.id.menu_button1)).getDrawable()));

        // The switch button swaps to the second page of set one and changes its own icon to
        // menu_switch_2.
        view(R.id.menu_swift_button).performClick();
        assertEquals(View.GONE, view(R.id.layout4_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout4_2).getVisibility());
        assertEquals(R.drawable.menu_switch_2, resOf(((ImageView) view(R.id.menu_swift_button)).getDrawable()));
    }

    @Test
    public void menuSetTwoIsTheRegionDefaultAndFollowsTheSetting() {
        Locale saved = Locale.getDefault();
        // With an en-IN default locale menu set two is expected to be the default. open runs
        // inside try so the panel is built under it, and finally restores the locale for other
        // tests.
        Locale.setDefault(new Locale("en", "IN"));
        try {
            installTools();
            open();
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals(View.GONE, view(R.id.layout4_1).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout4_3).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout4_4).getVisibility());
        int[] buttons = {R.id.menu_button11, R.id.menu_button12, R.id.menu_button13, R.id.menu_button14, R.id.menu_button15,
                R.id.menu_button16, R.id.menu_button17, R.id.menu_button18, R.id.menu_button19, R.id.menu_button20};
        String[] opened = {Settings.ACTION_WIFI_SETTINGS, FlashlightActivity.class.getName(), "com.example.cameraPackage.Main",
                "com.example.clockPackage.Main", "com.example.fileManagerPackage.Main", Settings.ACTION_BLUETOOTH_SETTINGS,
                Settings.ACTION_AIRPLANE_MODE_SETTINGS, "com.example.galleryPackage.Main",
                "com.example.calculatorPackage.Main", Settings.ACTION_SETTINGS};
        for (int i = 0; i < buttons.length; i++)
            assertEquals(opened[i], clickAndSee(buttons[i]));

        // MenuSelection 1 selects set one, and a pause and resume alone must apply it without
        // rebuilding the activity.
        prefs.edit().putInt(Utility.MenuSelection, 1).commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, view(R.id.layout4_1).getVisibility());
        assertEquals(View.GONE, view(R.id.layout4_3).getVisibility());
    }

    @Test
    public void stateIconsFollowWifiBluetoothAirplaneAndCharging() {
        // Bluetooth and airplane mode are on before the panel opens, while Wi-Fi and charging
        // arrive as broadcasts afterwards. Both menu sets must show every icon in its "on" state,
        // and the panda shows eating.
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        org.robolectric.shadows.ShadowSettings.setAirplaneMode(true);
        open();
        panda.getSystemService(android.net.wifi.WifiManager.class).setWifiEnabled(true);
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        idle(10);
        int[][] expected = {{R.id.menu_button6, R.drawable.wifi_on}, {R.id.menu_button11, R.drawable.wifi_on},
                {R.id.menu_button7, R.drawable.bluetooth_on}, {R.id.menu_button16, R.drawable.bluetooth_on},
                {R.id.menu_button8, R.drawable.airplane_mode_on}, {R.id.menu_button17, R.drawable.airplane_mode_on}};
        for (int[] pair : expected)
            assertEquals(pair[1], resOf(((ImageView) view(pair[0])).getDrawable()));
        assertEquals(R.drawable.panda_eating, resOf(view(R.id.icon_imageview).getBackground()));
    }

    @Test
    public void notificationIconsShowCountsOpenMessagesAndClear() {
        // Five installed packages, each tracked through definedNotificationPackages.
        String[] pkgs = {"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e"};
        String defined = "";
        for (String pkg : pkgs) {
            install(pkg, pkg);
            defined += pkg + ";";
        }
        prefs.edit().putString(Utility.definedNotificationPackages, defined).commit();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        open();
        assertEquals(View.GONE, view(R.id.layout3).getVisibility());

        // Ids 1 to 5 go one to each package and id 6 to the first, so the first icon counts 2 and
        // the fourth counts 1.
        for (int i = 0; i < pkgs.length; i++)
            post(listener, pkgs[i], i + 1);
        post(listener, pkgs[0], 6);
        assertEquals(View.VISIBLE, view(R.id.layout3).getVisibility());
        // The notification row takes the place of the recent row, whose text is hidden.
        assertEquals(View.GONE, view(R.id.recent_text1).getVisibility());
        assertEquals("2", text(R.id.notification_number_textview1));
        assertEquals("1", text(R.id.notification_number_textview4));
        assertEquals(View.VISIBLE, view(R.id.notification_layout4).getVisibility());

        view(R.id.notification_imageButton1).performClick();
        idle(500);
        // With two notifications from one package, its icon opens the message list; the
        // single-phone test covers one notification.
        assertEquals(DialogMessageInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        view(R.id.clear_layout).performClick();
        idle(10);
        assertEquals(View.GONE, view(R.id.layout3).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.recent_text1).getVisibility());
        // Clear hides the row, brings back the recent row and empties the list.
        assertTrue(Utility.notificationList.isEmpty());
        int cancels = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.getAction().equals("com.galmera.assistant.ActionCancelNotification") && sent.hasExtra("key"))
                cancels++;
        // One cancel broadcast with a key for each of the six notifications.
        assertEquals(6, cancels);
        controller.pause().resume();
        // The cleared state must survive a pause and resume.
        assertEquals(View.GONE, view(R.id.layout3).getVisibility());
    }

    @Test
    public void singlePhoneNotificationOpensItselfAndLeavesTheRow() {
        install("com.android.phone", "Phone");
        prefs.edit().putString(Utility.definedNotificationPackages, "com.android.phone;").commit();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        open();
        post(listener, "com.android.phone", 7);
        assertEquals("1", text(R.id.notification_number_textview1));

        view(R.id.notification_imageButton1).performClick();
        idle(500);
        // A single notification opens its own content intent, here com.android.phone.Main, and the
        // row then goes.
        assertEquals("com.android.phone.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, view(R.id.layout3).getVisibility());
    }

    @Test
    public void memoryGaugeTurnsYellowFrom75Percent() {
        // At 75% the arc is yellow and the boost image is the _2 variant.
        setMemoryUsed(75);
        open();
        assertEquals(app.getColor(R.color.memoryYellow), arcColour());
        assertEquals(R.drawable.panda_boost_168x168_2, resOf(((ImageView) view(R.id.boost_imageview)).getDrawable()));
        // One percent lower, after a resume, turns both back to their normal look, so 75 is the
        // boundary.
        setMemoryUsed(74);
        controller.pause().resume();
        idle(1000);
        assertEquals(app.getColor(R.color.memoryWhite), arcColour());
        assertEquals(R.drawable.panda_boost_168x168, resOf(((ImageView) view(R.id.boost_imageview)).getDrawable()));
    }

    @Test
    public void questNotFullAsksToWaitAndKeepsCounting() {
        prefs.edit().putInt("QuestProcessValue", 40).commit();
        controller = Robolectric.buildActivity(DialogPanda.class).setup();
        panda = controller.get();
        idle(200);
        // QuestProcessValue 40 reads 41% 200 ms after start, so the value has already risen once.
        assertEquals("41%", text(R.id.misc1_textview));
        view(R.id.quest_layout).performClick();
        // Before the quest is full a tap shows the please-wait toast and starts nothing.
        assertEquals(app.getString(R.string.please_wait), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(1000);
        controller.pause();
        // Another second later, pausing stores 42, so the count kept rising while the panel was
        // open.
        assertEquals(42, prefs.getInt("QuestProcessValue", 0));
    }

    @Test
    public void questFilledByTimeAwayOpensTheGames() {
        // A value of 90 and a QuestProcessTimer 20 s in the past must fill the quest on open: the
        // label reads leisure and a tap opens CasualActivity.
        prefs.edit().putInt("QuestProcessValue", 90).putLong("QuestProcessTimer", System.currentTimeMillis() - 20000).commit();
        open();
        assertEquals(app.getString(R.string.leisure), text(R.id.misc1_textview));
        assertEquals(CasualActivity.class.getName(), clickAndSee(R.id.quest_layout));
    }

    @Test
    public void withoutAssistantOrGoogleAppsTheirButtonsHideAndHeadphonesOfferMusicApps() {
        installAndAnnounce("com.example.player", "Player");
        Intent player = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.player";
        info.activityInfo.name = "com.example.player.Main";
        // Registers Player as the only handler of the music player intent, so the chooser must
        // list exactly one row.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(player, info);
        open();
        assertEquals(View.GONE, view(R.id.layout6).getVisibility());
        assertEquals(View.GONE, view(R.id.voice_imagebutton).getVisibility());
        // With no assistant set and no Google package installed, the headphone row, voice button
        // and Google area are hidden.
        assertEquals(View.GONE, view(R.id.google_layout).getVisibility());

        // The headphone broadcast shows the music row; the unplugged one hides it again.
        app.sendBroadcast(new Intent("com.galmera.assistant.ActionHeadphonePlugged"));
        idle(10);
        assertEquals(View.VISIBLE, view(R.id.layout6).getVisibility());
        view(R.id.headphone_imagebutton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        View row = chooser.getListView().getAdapter().getView(0, null, chooser.getListView());
        assertEquals("Player", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Picking the row launches the player's named activity.
        shadowOf(chooser).clickOnItem(0);
        assertEquals("com.example.player.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.sendBroadcast(new Intent("com.galmera.assistant.ActionHeadphoneUnplugged"));
        idle(10);
        assertEquals(View.GONE, view(R.id.layout6).getVisibility());
    }

    /** Icons that are not bitmaps, as adaptive icons on current Android, show like any other. */
    @Test
    public void adaptiveIconsShowInRecentsNotificationsAndTheMusicChooser() {
        installAndAnnounce("com.example.player", "Player");
        // An adaptive icon replaces the bitmap; the panel is expected to turn it into
        // BitmapDrawables for the notification button and the chooser row.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.player",
                new AdaptiveIconDrawable(new ColorDrawable(Color.RED), null));
        prefs.edit().putString(Utility.definedNotificationPackages, "com.example.player;").commit();
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();
        open();
        assertEquals("Player", text(R.id.recent_text1));
        post(listener, "com.example.player", 1);
        assertTrue(view(R.id.notification_imageButton1).getBackground() instanceof BitmapDrawable);

        Intent player = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.player";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(player, info);
        app.sendBroadcast(new Intent("com.galmera.assistant.ActionHeadphonePlugged"));
        idle(10);
        view(R.id.headphone_imagebutton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        TextView row = (TextView) chooser.getListView().getAdapter().getView(0, null, chooser.getListView());
        // The chooser row's icon is its left compound drawable.
        assertTrue(row.getCompoundDrawables()[0] instanceof BitmapDrawable);
    }

    @Test
    public void chosenGoogleAssistantStartsVoiceAssist() {
        // isAssistantOn plus the first assistantPackages entry make the voice button visible, and
        // pressing it must start ACTION_VOICE_ASSIST.
        prefs.edit().putBoolean(Utility.isAssistantOn, true)
                .putString("assistantPackages", Utility.assistantPackages[0]).commit();
        open();
        assertEquals(View.VISIBLE, view(R.id.voice_imagebutton).getVisibility());
        assertEquals(Intent.ACTION_VOICE_ASSIST, clickAndSee(R.id.voice_imagebutton));
    }
}
