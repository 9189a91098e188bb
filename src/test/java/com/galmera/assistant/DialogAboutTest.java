/*
 * Starts the about activity under Robolectric and reads back the two texts it shows: the app name
 * and the version line, which is "V " followed by the version name.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogAboutTest {

    /** The about dialog shows the app name and "V " + versionName. */
    @Test
    public void showsAppNameAndVersion() {
        Activity activity = Robolectric.buildActivity(DialogAbout.class).setup().get();

        // The name has no id of its own, so it is reached as the first child of the top view under
        // the content root; changing the layout order breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Assistant", ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.about_version_textview)).getText().toString());
    }
}
