/*
 * Robolectric test that stores three apps, opens AppManagerActivity3 and checks two things: the
 * list shows only the entries added with true, ordered by name, and tapping a row starts that
 * package's Main activity.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppManagerActivity3Test {

    @Test
    public void listsLaunchableStoredAppsAndATapLaunchesOne() {
        StoredApps.add("com.example.beta", "Beta", false);
        StoredApps.add("com.example.gamma", "Gamma", true);
        // Alpha is added after Gamma yet must come first in the list, so rows do not follow the
        // order of adding.
        StoredApps.add("com.example.alpha", "Alpha", true);
        AppManagerActivity3 activity = Robolectric.buildActivity(AppManagerActivity3.class).setup().get();
        // Runs queued main-thread work so the list is filled before its rows are counted.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.app_listview);
        assertEquals(2, list.getChildCount());
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Gamma", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        // Position 1 is Gamma; the expected component class is the package name with ".Main"
        // appended.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("com.example.gamma.Main",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
