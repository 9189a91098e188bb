/*
 * Starts the launcher activity with a MAIN intent, checks its version label, then runs the main
 * looper 1250 ms ahead and expects the activation screen to be started and the splash to finish,
 * as happens while the app has not been activated.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The app's start: the launcher activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void showsVersionThenOpensActivationWhileNothingIsActivated() {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        SplashActivity activity = controller.get();

        TextView version = (TextView) activity.findViewById(R.id.textview_version);
        assertEquals("V 1.0", version.getText().toString());

        // Robolectric's main looper is paused, so delayed work runs only when time is advanced;
        // the hand-off has to come due within 1250 ms.
        ShadowLooper.idleMainLooper(1250, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivatePandaActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
