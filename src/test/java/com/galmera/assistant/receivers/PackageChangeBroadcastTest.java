/*
 * Delivers package broadcasts to the manifest's single package receiver and checks what it keeps:
 * three semicolon-terminated preference lists (recentPackages, newPackages,
 * definedNotificationPackages), the app table read through AppInfoDataSource, and appInfoAddEvent
 * and appInfoRemoveEvent broadcasts carrying a package extra. Installs, removals, reinstalls,
 * updates and ignored packages each have a test.
 */
package com.galmera.assistant.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.galmera.assistant.StoredApps;
import com.galmera.assistant.utils.AppInfoDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageChangeBroadcastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void installIsRecentNewChosenStoredAndAnnounced() {
        // A messaging package lands in all three lists, is stored with its label and is announced
        // once.
        install("com.whatsapp", "WhatsApp");
        assertEquals("com.whatsapp;", prefs.getString("recentPackages", ""));
        assertEquals("com.whatsapp;", prefs.getString("newPackages", ""));
        assertTrue(prefs.getString("definedNotificationPackages", "").contains("com.whatsapp;"));
        assertEquals("WhatsApp", stored().getAppInfo("com.whatsapp").getAppName());
        assertEquals(List.of("com.whatsapp"), events("appInfoAddEvent"));
    }

    @Test
    public void removalUndoesInstallAndIsRecordedSoReinstallIsNotNew() {
        install("com.example.notes", "Notes");
        install("com.whatsapp", "WhatsApp");
        // The package leaves the package manager before the broadcast, as on a real removal.
        shadowOf(app.getPackageManager()).removePackage("com.whatsapp");
        send(Intent.ACTION_PACKAGE_REMOVED, "com.whatsapp");
        // Removal takes the package back out of every list and the table, while its removed record
        // holds 1.
        assertEquals("com.example.notes;", prefs.getString("recentPackages", ""));
        assertEquals("com.example.notes;", prefs.getString("newPackages", ""));
        assertFalse(prefs.getString("definedNotificationPackages", "").contains("com.whatsapp"));
        assertEquals("", stored().getAppInfo("com.whatsapp").getAppPackage());
        assertEquals(1, stored().getRemovedAppInfo("com.whatsapp"));
        assertEquals(List.of("com.whatsapp"), events("appInfoRemoveEvent"));

        // The reinstall goes to the front of recentPackages but not back into newPackages, because
        // its removal was recorded.
        install("com.whatsapp", "WhatsApp");
        assertEquals("com.whatsapp;com.example.notes;", prefs.getString("recentPackages", ""));
        assertEquals("com.example.notes;", prefs.getString("newPackages", ""));
        assertEquals("WhatsApp", stored().getAppInfo("com.whatsapp").getAppName());
    }

    @Test
    public void onlyMessagingAppsBecomeChoicesAndKnownOrExcludedPackagesAreIgnored() {
        install("com.example.notes", "Notes");
        // A non-messaging package counts as new but is not offered as a notification choice.
        assertEquals("com.example.notes;", prefs.getString("newPackages", ""));
        assertEquals("", prefs.getString("definedNotificationPackages", ""));
        // A repeated add, a launcher package and the app's own package change nothing: one add
        // event and one recent entry remain, and the launcher is not stored.
        install("com.example.notes", "Notes");
        install("com.android.launcher3", "Launcher");
        send(Intent.ACTION_PACKAGE_ADDED, app.getPackageName());
        assertEquals("com.example.notes;", prefs.getString("recentPackages", ""));
        assertEquals(List.of("com.example.notes"), events("appInfoAddEvent"));
        assertEquals("", stored().getAppInfo("com.android.launcher3").getAppPackage());
    }

    @Test
    public void updateIsNeitherRemovedNorNew() {
        install("com.whatsapp", "WhatsApp");
        // Bumping the version inside the package manager shows whether the replace pair rereads
        // the package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.whatsapp").versionName = "2.2";
        // EXTRA_REPLACING marks both broadcasts as one update, so nothing is recorded as removed
        // or new again.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.whatsapp", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.whatsapp", true);
        assertEquals("2.2", stored().getAppInfo("com.whatsapp").getAppVersion());
        assertEquals("com.whatsapp;", prefs.getString("newPackages", ""));
        assertEquals("WhatsApp", stored().getAppInfo("com.whatsapp").getAppName());
        assertEquals(0, stored().getRemovedAppInfo("com.whatsapp"));
        assertTrue(events("appInfoRemoveEvent").isEmpty());
    }

    private void install(String pkg, String label) {
        StoredApps.install(pkg, label, false, null);
        send(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    private void send(String action, String pkg) {
        send(action, pkg, false);
    }

    /** Delivers as the system does to the manifest's receivers (Robolectric drops their data scheme). */
    private void send(String action, String pkg, boolean replacing) {
        // Looking receivers up by the bare action matches the manifest entry despite the dropped
        // scheme; exactly one must handle it.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(new Intent(action));
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    private AppInfoDataSource stored() {
        AppInfoDataSource source = new AppInfoDataSource(app);
        source.open();
        return source;
    }

    private List<String> events(String action) {
        List<String> packages = new ArrayList<>();
        // Collects the package extra of each sent broadcast with the given action, in the order
        // sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (action.equals(sent.getAction())) packages.add(sent.getStringExtra("package"));
        return packages;
    }
}
