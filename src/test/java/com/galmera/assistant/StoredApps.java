/*
 * Fakes package installs in Robolectric's package manager and hands package broadcasts to
 * PackageChangeBroadcast in the same process. install only registers a package, while add follows
 * it with ACTION_PACKAGE_ADDED, so tests can stage packages silently or announce them.
 */
package com.galmera.assistant;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.galmera.assistant.receivers.PackageChangeBroadcast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/** Test support: installs packages in Robolectric and sends the system's package broadcasts. */
public final class StoredApps {

    /**
     * Every helper uses this one application, so they all see the same package manager.
     */
    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers version 2.1 with the given label and source dir plus a green icon; launchable
     * packages also get a pkg.Main activity with a MAIN/LAUNCHER filter, so queries for launcher
     * activities can find them.
     */
    public static void install(String pkg, String label, boolean launchable, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = sourceDir;
        ShadowPackageManager pm = shadowOf(ctx().getPackageManager());
        pm.installPackage(info);
        pm.setApplicationIcon(pkg, new ColorDrawable(Color.GREEN));
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
    }

    /** Installs the package and sends ACTION_PACKAGE_ADDED, as the system does. */
    static void add(String pkg, String label, boolean launchable) {
        install(pkg, label, launchable, null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    /** Robolectric registers manifest receivers without their data scheme, so the intent goes to onReceive. */
    static void broadcast(String action, String pkg) {
        new PackageChangeBroadcast().onReceive(ctx(), new Intent(action, Uri.parse("package:" + pkg)));
        // Runs whatever the receiver posted to the paused main looper before the caller checks
        // results.
        ShadowLooper.idleMainLooper();
    }
}
