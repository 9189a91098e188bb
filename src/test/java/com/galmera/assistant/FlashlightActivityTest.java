/*
 * Robolectric tests of FlashlightActivity against a fake camera service that holds two cameras, of
 * which only "1" has a flash. setUp registers both cameras before each test builds the activity,
 * so the activity finds them when it looks. The first test checks three things through the whole
 * lifecycle: the torch state in the camera shadow, the power button's drawable and the broadcast
 * actions sent. The second test forces SDK_INT to 22 and checks that the legacy Camera previews
 * onto the activity's SurfaceView holder.
 */
package com.galmera.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

    /**
     * Shadowed by Robolectric, this service keeps the registered cameras and the torch mode of
     * each id.
     */
    private CameraManager cameras;

    /**
     * Sets FLASH_INFO_AVAILABLE on fresh characteristics before registering, so the activity can
     * tell flash cameras from plain ones.
     */
    private void addCamera(String id, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf(cameras).addCamera(id, c);
    }

    /**
     * Joins every broadcast action sent so far, each with the shared action prefix removed and
     * ending in ";". For example, an On broadcast followed by an Off broadcast gives "On;Off;".
     */
    private static String broadcasts() {
        String actions = "";
        for (android.content.Intent i : shadowOf(StoredApps.ctx()).getBroadcastIntents())
            actions += i.getAction().replace("com.aircommands.pro.ActionFlashlight", "") + ";";
        return actions;
    }

    @Before
    public void setUp() {
        cameras = (CameraManager) StoredApps.ctx().getSystemService(Context.CAMERA_SERVICE);
        // The flashless camera is added first, so a passing test shows the activity skips it
        // instead of taking the first id.
        addCamera("0", false);
        addCamera("1", true);
    }

    /** Camera "0" has no flash, so only camera "1" is used. */
    @Test
    public void torchGoesOnAtStartTogglesAndGoesOffOnDestroy() {
        ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
        FlashlightActivity activity = controller.get();
        // The On broadcast is already recorded after setup, but the torch is only checked after
        // 100 ms of main-looper tasks have run.
        assertEquals("On;", broadcasts());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(cameras).getTorchMode("1"));

        ImageView power = (ImageView) activity.findViewById(R.id.power_button);
        power.performClick();
        // The clicks act on the torch at once, with no looper idling between the click and the
        // check.
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        assertEquals(R.drawable.power_off, shadowOf(power.getDrawable()).getCreatedFromResId());
        power.performClick();
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        assertEquals(R.drawable.power_on, shadowOf(power.getDrawable()).getCreatedFromResId());
        assertEquals("On;Off;On;", broadcasts());

        // Pausing and resuming adds no broadcast (the final string has just one more Off), yet the
        // torch must still be on afterwards.
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(cameras).getTorchMode("1"));
        controller.pause().stop().destroy();
        // Destroying turns the torch off and sends the closing Off broadcast.
        assertFalse(shadowOf(cameras).getTorchMode("1"));
        assertEquals("On;Off;On;Off;", broadcasts());
    }

    /** Before API 23 the legacy camera drives the flash, with the screen's surface as preview. */
    @Test
    public void beforeApi23TheLedPreviewsOnTheScreensSurface() {
        // Makes Build.VERSION.SDK_INT read 22, so the activity takes its pre-23 branch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview_surface)).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks on its own, so each registered callback is
        // told the surface exists, as a real surface would report.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.powerLED.getIsOn());
        // Reads the private ledCamera field so its shadow can report which holder it was given as
        // preview display.
        Camera camera = ReflectionHelpers.getField(activity.powerLED, "ledCamera");
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
    }
}
