/*
 * Checks the Google apps grid. Six enabled packages and one disabled one are installed, and only
 * the five Google ones are expected to be listed, four to a row, in the order asserted. Tapping
 * either an icon or a label launches that package.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogGoogleAppsTest {

    @Test
    public void listsInstalledGoogleAppsFourPerRowAndATapLaunchesOne() {
        String[][] apps = {{"com.google.android.apps.photos", "Photos"}, {"com.android.chrome", "Chrome"},
                {"com.google.android.gm", "Gmail"}, {"com.google.android.apps.maps", "Maps"},
                {"com.google.android.youtube", "YouTube"}, {"com.example.other", "Other"}};
        for (String[] app : apps)
            StoredApps.install(app[0], app[1], true, null);
        // Keep is installed with the flag false and must not appear; com.example.other is enabled
        // but must also be left out.
        StoredApps.install("com.google.android.keep", "Keep", false, null);

        DialogGoogleApps activity = Robolectric.buildActivity(DialogGoogleApps.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.apps_listview);
        // Five apps at four per row give two rows: a full first row and a second holding only
        // Photos.
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0), second = list.getChildAt(1);
        String names = "";
        for (int id : new int[] {R.id.app_textview1, R.id.app_textview2, R.id.app_textview3, R.id.app_textview4})
            names += ((TextView) first.findViewById(id)).getText() + ";";
        assertEquals("Chrome;Gmail;Maps;YouTube;", names);
        assertEquals("Photos", ((TextView) second.findViewById(R.id.app_textview1)).getText().toString());
        // Unused cells in the last row are INVISIBLE rather than GONE, so the row keeps its
        // four-cell layout.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.app_ImageButton2).getVisibility());

        // Tapping the icon must launch Photos.
        second.findViewById(R.id.app_ImageButton1).performClick();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.photos", launch.getComponent().getPackageName());
        // Tapping the label must launch Gmail.
        first.findViewById(R.id.app_textview2).performClick();
        assertEquals("com.google.android.gm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
}
