/*
 * Robolectric test that builds ActivatePandaActivity through its full lifecycle, taps the activate
 * button and checks what a refused activation leaves: no stored flag, an activity still running,
 * no new screen started and the refusal string shown in the status text view.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivatePandaActivityTest {

    /** The account stand-in refuses: nothing is stored and the screen stays with the refusal. */
    @Test
    public void refusedActivationStoresNothingAndStays() {
        Activity activity = Robolectric.buildActivity(ActivatePandaActivity.class).setup().get();

        activity.findViewById(R.id.activate_button).performClick();

        // Checks that the key is absent, not that it holds false: a refusal must not write
        // pandaActivated at all.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("pandaActivated"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.activate_panda_refused),
                ((TextView) activity.findViewById(R.id.activate_textview)).getText().toString());
    }
}
