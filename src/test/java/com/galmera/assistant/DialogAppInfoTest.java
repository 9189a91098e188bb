/*
 * Drives the app-details activity with an intent built by details, then checks the fields it
 * renders and what each of its four buttons does. click installs a launchable package, builds the
 * activity, presses one button and requires the activity to finish, so the button tests only
 * inspect its result intent and the next started activity. Two tests start with size 0 for a
 * package that was never installed. They cover the size query and its result arriving from another
 * thread.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogAppInfoTest {

    /**
     * Also used by DialogBackupInfoTest. The name, version and date extras are fixed and only the
     * package and byte size vary, so callers choose which package the dialog acts on.
     */
    static Intent details(String pkg, long size) {
        return new Intent(StoredApps.ctx(), DialogAppInfo.class).putExtra("name", "Beta")
                .putExtra("package", pkg).putExtra("version", "2.1").putExtra("size", size)
                .putExtra("date", 1710504000000L);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Every button test goes through here, so each button must close the dialog; the returned
     * activity still holds its result and started intents for the caller to check.
     */
    private static DialogAppInfo click(int button) {
        StoredApps.install("com.example.beta", "Beta", true, null);
        DialogAppInfo activity = Robolectric.buildActivity(DialogAppInfo.class,
                details("com.example.beta", 2048)).setup().get();
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void showsDetailsAndOpensTheApp() {
        DialogAppInfo activity = click(R.id.open_button);
        assertEquals("Beta", text(activity, R.id.app_name_textView));
        assertEquals("2.1", text(activity, R.id.app_version_textView));
        // 2048 bytes divided by 1024 gives the expected 2.0 KB.
        assertEquals("2.0 KB", text(activity, R.id.app_size_textView));
        // The fixed date extra from details must render as this short date.
        assertEquals("3/15/24", text(activity, R.id.app_date_textView));
        assertEquals("com.example.beta", text(activity, R.id.app_package_textView));
        Intent launch = shadowOf(activity).getNextStartedActivity();
        // The open button must launch the package's Main activity.
        assertEquals("com.example.beta.Main", launch.getComponent().getClassName());
    }

    @Test
    public void sizeZeroIsQueriedAndStaysWhenTheQueryIsUnavailable() {
        // Size 0 makes the dialog ask for the real size. No such package is installed, so the text
        // is expected to stay at 0 B.
        DialogAppInfo activity = Robolectric.buildActivity(DialogAppInfo.class,
                details("com.example.gone", 0)).setup().get();
        assertEquals("0 B", text(activity, R.id.app_size_textView));
    }

    @Test
    public void sizeReportedFromABinderThreadIsShown() throws Exception {
        final DialogAppInfo activity = Robolectric.buildActivity(DialogAppInfo.class,
                details("com.example.gone", 0)).setup().get();
        // The codeSize of 3072 bytes is expected to show as 3.0 KB.
        final android.content.pm.PackageStats stats = new android.content.pm.PackageStats("com.example.gone");
        stats.codeSize = 3072;
        // The observer callback runs on a separate thread, as a binder callback would; a checked
        // exception is rethrown so it is not silently lost.
        Thread binder = new Thread(() -> {
            try {
                activity.new PkgSizeObserver().onGetStatsCompleted(stats, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        binder.start();
        // join makes the callback finish before the first check, so the unchanged 0 B shows that
        // the callback did not touch the view itself.
        binder.join();
        // The binder thread leaves the view alone; the UI thread sets it.
        assertEquals("0 B", text(activity, R.id.app_size_textView));
        // Running the main looper delivers what the callback posted; only then does the view show
        // the new size.
        ShadowLooper.idleMainLooper();
        assertEquals("3.0 KB", text(activity, R.id.app_size_textView));
    }

    @Test
    public void uninstallReturnsThePackage() {
        // Uninstall returns RESULT_OK with the package in the "uninstall" extra, leaving the
        // removal itself to the caller.
        ShadowActivity shadow = shadowOf(click(R.id.uninstall_button));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("com.example.beta", shadow.getResultIntent().getStringExtra("uninstall"));
    }

    @Test
    public void backupReturnsEmptyAndOpensBackupInfo() {
        ShadowActivity shadow = shadowOf(click(R.id.backup_button));
        // An empty "uninstall" extra tells the caller there is nothing to remove. The backup
        // dialog receives the package in a list where each entry ends with ';'.
        assertEquals("", shadow.getResultIntent().getStringExtra("uninstall"));
        Intent backup = shadow.getNextStartedActivity();
        assertEquals(DialogBackupInfo.class.getName(), backup.getComponent().getClassName());
        assertEquals("com.example.beta;", backup.getStringExtra("packages"));
    }

    @Test
    public void systemDetailsOpensTheSettingsPageAndReturnsEmpty() {
        ShadowActivity shadow = shadowOf(click(R.id.app_info_button));
        assertEquals("", shadow.getResultIntent().getStringExtra("uninstall"));
        Intent settings = shadow.getNextStartedActivity();
        // The settings intent targets this package through a package: URI, and the caller again
        // receives an empty "uninstall" extra.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.beta", settings.getDataString());
    }
}
