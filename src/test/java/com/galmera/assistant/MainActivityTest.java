/*
 * Robolectric tests of MainActivity's first-run and later-run behaviour. Fake packages are
 * installed through the shadow PackageManager, and the activity is launched with its background
 * threads joined. The tests then check the outcome through stored preferences, the
 * AppInfoDataSource table, started services and activities, toasts and drawable resource ids. The
 * first launch in each test is the first run, because Robolectric gives every test fresh
 * preferences. That run shows the welcome, scans the apps and closes itself, so tests that need
 * the ordinary settings screen launch twice through settings().
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galmera.assistant.services.ProcessMonitorService;
import com.galmera.assistant.utils.AppInfo;
import com.galmera.assistant.utils.AppInfoDataSource;
import com.galmera.assistant.utils.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the activity reads and writes, so assertions on them
     * see the activity's saved choices.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Every filter carries CATEGORY_DEFAULT, because implicit intents only resolve to activities
     * whose filters include it.
     */
    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) filter.addCategory(category);
        return filter;
    }

    private static final IntentFilter LAUNCHER = filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);

    /**
     * Installs a package with a label and an apk path. Each given filter is attached to the one
     * activity pkg + ".Main", which is added only once. With no filters the package has no
     * activity at all, which is how the tests model unlaunchable apps.
     */
    private void install(String pkg, String label, IntentFilter... filters) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        for (IntentFilter f : filters) {
            spm.addActivityIfNotPresent(main);
            spm.addIntentFilterForActivity(main, f);
        }
    }

    /**
     * setup() runs create, start and resume. The loop then joins every live thread whose class is
     * nested in MainActivity, so background work such as the app scan has finished. Idling the
     * main looper last runs whatever that work posted back before the caller asserts.
     */
    private ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getEnclosingClass() == MainActivity.class) t.join();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * The first launch uses up the first-run path (welcome, scan and timed close) and is
     * destroyed, so the second launch returns an activity in its ordinary state.
     */
    private MainActivity settings() throws InterruptedException {
        launch().pause().stop().destroy();
        return launch().get();
    }

    /**
     * Opens the data source, collects the package name of every stored AppInfo and closes it
     * again.
     */
    private List<String> storedApps() {
        AppInfoDataSource source = new AppInfoDataSource(app);
        source.open();
        List<String> packages = new ArrayList<>();
        for (AppInfo info : source.getAppInfoList()) packages.add(info.getAppPackage());
        source.close();
        return packages;
    }

    /**
     * Gives the resource id the drawable was inflated from, which is how the tests tell selected
     * icons from unselected ones.
     */
    private static int resId(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * This is a VIEW filter for one URI scheme, used to fake a store app ("market") or a browser
     * ("https").
     */
    private static IntentFilter view(String scheme) {
        IntentFilter filter = filter(Intent.ACTION_VIEW, null);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * getChildAt counts laid-out rows. After setup the list is unscrolled, so child index equals
     * adapter position.
     */
    private static View row(MainActivity activity, int list, int position, int id) {
        return ((ListView) activity.findViewById(list)).getChildAt(position).findViewById(id);
    }

    private static final int SELECTED = R.drawable.singel_choice_selected;
    private static final int UNSELECTED = R.drawable.singel_choice_unselected;

    /** First run: welcome, service started, launchable apps and the camera stored, closed after 10 s. */
    @Test
    public void firstRunWelcomesStartsServiceScansAppsAndCloses() throws Exception {
        install("com.example.notes", "Notes", LAUNCHER);
        // The camera app answers the still-image camera action and has a launcher, so the scan
        // should record its package and its pkg.Main activity as the camera.
        install("com.example.cam", "Cam", filter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, null), LAUNCHER);

        MainActivity activity = launch().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_welcome).getVisibility());
        assertEquals(app.getString(R.string.welcome_text), ((TextView) ((ViewGroup) activity.findViewById(R.id.ll_welcome)).getChildAt(0)).getText().toString());
        assertEquals(ProcessMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(storedApps().containsAll(Arrays.asList("com.example.notes", "com.example.cam")));
        assertEquals("com.example.cam", prefs.getString("cameraPackage", null));
        assertEquals("com.example.cam.Main", prefs.getString("cameraClass", null));
        // Closing is delayed: the activity is not finishing after 9 s and is finishing after 10 s.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
    }

    /** The scan skips apps without a launcher and keeps only one phone package. */
    @Test
    public void firstScanSkipsUnlaunchableAppsAndKeepsOnePhonePackage() throws Exception {
        install("com.example.lib", "Lib");
        install("com.android.phone", "Phone");
        install("com.android.dialer", "Dialer");

        launch();

        List<String> stored = storedApps();
        assertFalse(stored.contains("com.example.lib"));
        // The inequality holds only when exactly one of the two phone packages was stored.
        assertTrue(stored.contains("com.android.phone") != stored.contains("com.android.dialer"));
    }

    /** Recent apps' icons are saved whatever their drawable type, as adaptive icons today. */
    @Test
    public void adaptiveRecentIconIsSaved() throws Exception {
        install("com.example.notes", "Notes", LAUNCHER);
        // The icon is an AdaptiveIconDrawable with a red background and no foreground, not a
        // bitmap.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes",
                new AdaptiveIconDrawable(new ColorDrawable(Color.RED), null));
        // Recent packages are stored as a list in which every name ends with ";".
        prefs.edit().putString("recentPackages", "com.example.notes;").commit();
        launch();
        // The icon is saved in the app's files directory under the package name plus ".png".
        assertTrue(app.getFileStreamPath("com.example.notes.png").exists());
    }

    /** Later runs: no welcome, no closing, no second scan, no service start while it runs. */
    @Test
    public void laterRunsShowNoWelcomeStayOpenAndDoNotScanAgain() throws Exception {
        launch().pause().stop().destroy();
        // Forgets the first run's service start, so the later assertion sees only starts made by
        // the second launch.
        shadowOf(app).clearStartedServices();
        install("com.example.later", "Later", LAUNCHER);
        // With the running flag set, the second launch must not start the service again.
        prefs.edit().putBoolean(Utility.ServiceRunning, true).commit();

        MainActivity activity = launch().get();

        assertEquals(View.GONE, activity.findViewById(R.id.ll_welcome).getVisibility());
        assertNull(shadowOf(app).getNextStartedService());
        // This package was installed after the first scan, so its absence shows the scan did not
        // run a second time.
        assertFalse(storedApps().contains("com.example.later"));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(activity.isFinishing());
    }

    /** Notification switches are saved on close as "pkg;", the phone pair first only when chosen. */
    @Test
    public void notificationChoicesAreSavedOnCloseWithThePhonePairFirst() throws Exception {
        install("com.android.phone", "Phone");
        install("com.whatsapp", "WhatsApp");
        install("com.viber.voip", "Viber");
        // The apps are installed before the first launch so its scan stores them. The second
        // launch then lists them in the notification list, with every switch on by default.
        launch().pause().stop().destroy();

        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        assertEquals("WhatsApp", ((TextView) row(activity, R.id.lv_notification, 1, R.id.tv_name)).getText().toString());
        for (int i = 0; i < 3; i++)
            assertTrue(((Switch) row(activity, R.id.lv_notification, i, R.id.sw_notification)).isChecked());
        // Unchecks row 1 (WhatsApp). The choices are saved only when the activity closes.
        row(activity, R.id.lv_notification, 1, R.id.sw_notification).performClick();
        controller.pause().stop().destroy();
        // Phone and WhatsApp were on (row 0 the phone, row 1 WhatsApp) and Viber was on. WhatsApp
        // is dropped, and the contacts/phone pair is written first as two entries.
        assertEquals("com.android.contacts;com.android.phone;com.viber.voip;",
                prefs.getString(Utility.definedNotificationPackages, null));

        controller = launch();
        assertFalse(((Switch) row(controller.get(), R.id.lv_notification, 1, R.id.sw_notification)).isChecked());
        // Unchecking row 0 also removes the contacts/phone pair, so only "com.viber.voip;"
        // remains.
        row(controller.get(), R.id.lv_notification, 0, R.id.sw_notification).performClick();
        controller.pause().stop().destroy();
        assertEquals("com.viber.voip;", prefs.getString(Utility.definedNotificationPackages, null));
    }

    /** Size, menu set (only while tools are on) and tools with their covers are stored and shown again. */
    @Test
    public void sizeMenuAndToolsChoicesAreStoredAndShownAgain() throws Exception {
        MainActivity activity = settings();
        TextView large = (TextView) activity.findViewById(R.id.size_large_textview);
        ImageView menu1 = (ImageView) activity.findViewById(R.id.sw_menu1);
        ImageView menu2 = (ImageView) activity.findViewById(R.id.sw_menu2);

        // The large size is stored as 1. Its radio drawable becomes selected and the standard one
        // unselected.
        large.performClick();
        assertEquals(1, prefs.getInt(Utility.floatingViewSize, 0));
        assertEquals(SELECTED, resId(large.getCompoundDrawables()[0]));
        assertEquals(UNSELECTED, resId(((TextView) activity.findViewById(R.id.size_standard_textview)).getCompoundDrawables()[0]));
        menu2.performClick();
        assertEquals(2, prefs.getInt(Utility.MenuSelection, 0));
        assertEquals(SELECTED, resId(menu2.getDrawable()));
        assertEquals(UNSELECTED, resId(menu1.getDrawable()));
        // Turning tools off makes both covers visible. While they show, a click on menu1 is
        // ignored, so the stored selection stays 2.
        activity.findViewById(R.id.sw_tools).performClick();
        assertFalse(prefs.getBoolean(Utility.isToolsOn, true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cover1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_cover2).getVisibility());
        menu1.performClick();
        assertEquals(2, prefs.getInt(Utility.MenuSelection, 0));
        assertEquals(SELECTED, resId(menu2.getDrawable()));

        // A fresh launch must read the stored size, menu set and tools state back into the views.
        MainActivity again = launch().get();
        assertEquals(SELECTED, resId(((TextView) again.findViewById(R.id.size_large_textview)).getCompoundDrawables()[0]));
        assertEquals(SELECTED, resId(((ImageView) again.findViewById(R.id.sw_menu2)).getDrawable()));
        assertFalse(((Switch) again.findViewById(R.id.sw_tools)).isChecked());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_cover1).getVisibility());
        again.findViewById(R.id.sw_tools).performClick();
        // Turning tools back on hides the covers as INVISIBLE (not GONE), and menu1 then takes
        // effect and stores 1.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ll_cover1).getVisibility());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.ll_cover2).getVisibility());
        again.findViewById(R.id.sw_menu1).performClick();
        assertEquals(1, prefs.getInt(Utility.MenuSelection, 0));
    }

    /** In India the second menu set is the default. */
    @Test
    @Config(qualifiers = "en-rIN")
    public void menuDefaultsToTheSecondSetInIndia() throws Exception {
        MainActivity activity = settings();

        assertEquals(SELECTED, resId(((ImageView) activity.findViewById(R.id.sw_menu2)).getDrawable()));
    }

    /** Rows are covered and refuse a choice while the assistant switch is off; then one is chosen. */
    @Test
    public void assistantSwitchUncoversRowsAndOneAssistantIsChosen() throws Exception {
        // The Google search package has no launcher, yet it still becomes row 0, named "Google
        // Now". Alexa, which has a launcher, is row 1.
        install("com.google.android.googlequicksearchbox", "Google Search");
        install("com.amazon.dee.app", "Alexa", LAUNCHER);
        MainActivity activity = settings();
        int list = R.id.lv_assistant;

        assertEquals("Google Now", ((TextView) row(activity, list, 0, R.id.tv_name)).getText().toString());
        assertEquals(View.VISIBLE, row(activity, list, 1, R.id.ll_cover).getVisibility());
        // While the switch is off the row is covered. A click only shows the turn-on toast, and
        // the default Google package stays stored.
        row(activity, list, 1, R.id.iv_assistant).performClick();
        assertEquals(activity.getString(R.string.turn_on_voice), ShadowToast.getTextOfLatestToast());
        assertEquals("com.google.android.googlequicksearchbox", prefs.getString("assistantPackages", null));

        // Switching on stores isAssistantOn as true and removes the row covers (GONE).
        activity.findViewById(R.id.sw_assistant).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean(Utility.isAssistantOn, false));
        assertEquals(View.GONE, row(activity, list, 1, R.id.ll_cover).getVisibility());
        // Choosing row 1 replaces the stored package, and the selected drawable moves from row 0
        // to row 1.
        row(activity, list, 1, R.id.iv_assistant).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.amazon.dee.app", prefs.getString("assistantPackages", null));
        assertEquals(SELECTED, resId(((ImageView) row(activity, list, 1, R.id.iv_assistant)).getDrawable()));
        assertEquals(UNSELECTED, resId(((ImageView) row(activity, list, 0, R.id.iv_assistant)).getDrawable()));
    }

    /** With no assistant app the switch falls back off and nothing is stored. */
    @Test
    public void assistantSwitchStaysOffWithoutAnAssistantApp() throws Exception {
        MainActivity activity = settings();
        Switch assistant = (Switch) activity.findViewById(R.id.sw_assistant);

        // No assistant packages are installed here, so the click is undone and isAssistantOn is
        // never written, not even as false.
        assistant.performClick();

        assertFalse(assistant.isChecked());
        assertFalse(prefs.contains(Utility.isAssistantOn));
    }

    /** Options menu: Rate opens the store, Feedback a mail chooser, About the about dialog. */
    @Test
    public void optionsMenuRatesSendsFeedbackAndOpensAbout() throws Exception {
        install("com.example.store", "Store", view("market"));
        MainActivity activity = settings();

        shadowOf(activity).clickMenuItem(R.id.rate);
        assertTrue(prefs.getBoolean(Utility.RateUs, false));
        // The store link uses the market scheme with this app's own package id, and the Rate click
        // also sets the RateUs flag.
        assertEquals("market://details?id=com.galmera.assistant", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.feedback);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mail intent with type message/rfc822.
        assertEquals("message/rfc822", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(DialogAbout.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Without a store Rate opens the web page; without a mail app Feedback toasts. */
    @Test
    public void rateFallsBackToTheWebAndFeedbackToastsWithoutAMailApp() throws Exception {
        install("com.example.browser", "Browser", view("https"));
        // With activity checking on, starting an intent that no installed activity handles fails
        // instead of being recorded. So Rate falls back to the https store page, which the browser
        // handles, and Feedback shows the no-email toast.
        shadowOf(app).checkActivities(true);
        MainActivity activity = settings();

        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("https://play.google.com/store/apps/details?id=com.galmera.assistant",
                shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.feedback);
        assertEquals(activity.getString(R.string.feedback_no_email), ShadowToast.getTextOfLatestToast());
    }
}
