/*
 * Robolectric tests for AppManagerActivity, whose list shows every stored app by name, whether it
 * was added with true or false. A tapped row opens DialogAppInfo with the app's package, name and
 * version as extras, and the result that comes back decides whether the system uninstaller is
 * started. A third test adds and removes apps while the activity lives and checks that the list
 * follows them, then that it stops following once the activity is destroyed.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivityTest {

    /**
     * Runs queued main-thread work first so list changes are applied, then joins the visible row
     * names, each followed by a semicolon; an empty list gives "".
     */
    private static String names(ListView list) {
        ShadowLooper.idleMainLooper();
        String names = "";
        for (int i = 0; i < list.getChildCount(); i++)
            names += ((TextView) list.getChildAt(i).findViewById(R.id.row_name)).getText() + ";";
        return names;
    }

    @Test
    public void listsStoredAppsAndOpensAppInfoForResult() {
        StoredApps.add("com.example.beta", "Beta", true);
        StoredApps.add("com.example.alpha", "Alpha", false);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_listview);
        // Alpha, added second and with false, still comes first: this list is ordered by name and
        // does not filter on the flag.
        assertEquals("Alpha;Beta;", names(list));
        View row = list.getChildAt(1);
        assertEquals("2.1", ((TextView) row.findViewById(R.id.row_version)).getText().toString());
        assertEquals(Color.GREEN, ((ColorDrawable) ((ImageView) row.findViewById(R.id.row_icon)).getDrawable()).getColor());

        list.performItemClick(row, 1, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogAppInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("com.example.beta", info.getStringExtra("package"));
        assertEquals("Beta", info.getStringExtra("name"));
        assertEquals("2.1", info.getStringExtra("version"));
    }

    @Test
    public void returnedUninstallStartsTheUninstallerAndEmptyDoesNot() {
        StoredApps.add("com.example.beta", "Beta", true);
        AppManagerActivity activity = Robolectric.buildActivity(AppManagerActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.app_listview);
        // Called only for its looper idle, so the row exists before it is clicked.
        names(list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent info = shadowOf(activity).getNextStartedActivity();

        // receiveResult delivers the result under the request code of the intent started by the
        // click; an empty uninstall extra must start nothing.
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("uninstall", ""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a package name, an ACTION_UNINSTALL_PACKAGE intent for package:<name> is expected,
        // and it must ask for the uninstall result back.
        shadowOf(activity).receiveResult(info, Activity.RESULT_OK,
                new Intent().putExtra("uninstall", "com.example.beta"));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.beta", uninstall.getDataString());
        assertTrue(uninstall.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false));
    }

    @Test
    public void listFollowsInstallsAndRemovalsUntilDestroyed() {
        StoredApps.add("com.example.beta", "Beta", true);
        ActivityController<AppManagerActivity> controller =
                Robolectric.buildActivity(AppManagerActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.app_listview);

        StoredApps.add("com.example.alpha", "Alpha", true);
        assertEquals("Alpha;Beta;", names(list));
        // Removal is announced through a PACKAGE_REMOVED broadcast for beta, and the list must
        // drop that row.
        StoredApps.broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.beta");
        assertEquals("Alpha;", names(list));

        // After destroy the list must ignore changes: the adapter keeps the single Alpha entry and
        // Gamma never appears.
        controller.pause().stop().destroy();
        StoredApps.add("com.example.gamma", "Gamma", true);
        assertEquals(1, list.getAdapter().getCount());
    }
}
