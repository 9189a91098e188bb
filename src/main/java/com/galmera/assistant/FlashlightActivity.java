/*
 * Toggles the device flashlight from a power button and broadcasts an on or off action after each
 * change. Below API level M the light goes through PowerLED, which needs the SurfaceHolder that
 * the preview SurfaceView callbacks deliver. From M on, it uses CameraManager torch mode on the
 * first camera that reports a flash, and keeps the state in isFlashOn. The light is switched on
 * once, 100 ms after the first onResume, and switched off in onDestroy. An interstitial ad is
 * loaded at creation, and a gift button shows it.
 */
package com.galmera.assistant;

import android.app.Activity;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.galmera.assistant.utils.PowerLED;
import com.galmera.assistant.utils.Utility;

public class FlashlightActivity extends Activity implements SurfaceHolder.Callback{

    ImageView powerButton;
    ImageView giftButton;
    PowerLED powerLED = null;
    CameraManager cameraManager;
    /**
     * Makes sure the automatic switch-on in onResume runs only for the first resume.
     */
    boolean firstTime = true;
    /**
     * Torch state for the API level M and later path only; the older path asks PowerLED instead.
     */
    boolean isFlashOn = false;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed, so it is null outside that window.
     */
    SurfaceHolder mHolder;
    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flashlight);
        cameraManager = (CameraManager) getSystemService(CAMERA_SERVICE);
        giftButton = (ImageView) findViewById(R.id.gift_button);
        powerButton = (ImageView) findViewById(R.id.power_button);
        ((SurfaceView) findViewById(R.id.preview_surface)).getHolder().addCallback(this);

        powerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // PowerLED is created lazily from the current holder, which may still be null
                    // if the surface has not been created yet.
                    if (powerLED == null)
                        powerLED = new PowerLED(mHolder);
                    // The icon is picked from the state before toggling: a light that is on now
                    // gets power_off, because it is about to go off.
                    powerButton.setImageResource(powerLED.getIsOn() ? R.drawable.power_off : R.drawable.power_on);
                    powerLED.turnOn(!powerLED.getIsOn());
                    if(interstitialAd.isLoaded()) {
                        // Only once an ad is loaded does the gift button follow the light: hidden
                        // while on, visible while off.
                        giftButton.setVisibility(powerLED.getIsOn() ? View.INVISIBLE : View.VISIBLE);
                    }
                    // Read after turnOn, so the broadcast action reports the new state.
                    Intent intent = new Intent(powerLED.getIsOn()? "com.aircommands.pro.ActionFlashlightOn" : "com.aircommands.pro.ActionFlashlightOff");
                    sendBroadcast(intent);
                } else {
                    try {
                        // Only the first camera with a flash is used; the break stops the loop
                        // after it.
                        for (String id : cameraManager.getCameraIdList()) {
                            if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                                cameraManager.setTorchMode(id, !isFlashOn);
                                // Flipped only after setTorchMode returns, so a
                                // CameraAccessException leaves isFlashOn unchanged.
                                isFlashOn = !isFlashOn;
                                powerButton.setImageResource(!isFlashOn ? R.drawable.power_off : R.drawable.power_on);
                                Intent intent = new Intent(isFlashOn ? "com.aircommands.pro.ActionFlashlightOn" : "com.aircommands.pro.ActionFlashlightOff");
                                sendBroadcast(intent);
                                if(interstitialAd.isLoaded()) {
                                    giftButton.setVisibility(isFlashOn ? View.INVISIBLE : View.VISIBLE);
                                }
                                break;
                            }
                        }
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interstitialAd.show();
            }
        });
        Init_interstitialAd();
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // An existing PowerLED gets the new holder, because the one it was built with may have
        // been destroyed.
        mHolder = surfaceHolder;
        if (powerLED != null)
            powerLED.setSurfaceHolder(mHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Preview is stopped before the holder is dropped, since the holder is about to become
        // invalid.
        if (powerLED != null)
            powerLED.stopPreview();
        mHolder = null;
    }
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (powerLED != null)
                powerLED.cleanUp();
        } else
        {
            try {
                for (String id : cameraManager.getCameraIdList()) {
                    if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                        // Set to false before the call so the same value both records the state
                        // and turns the torch off.
                        isFlashOn = false;
                        cameraManager.setTorchMode(id, isFlashOn);
                        break;
                    }
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        // The off action is sent on both paths, whether or not the light was on.
        Intent intent = new Intent( "com.aircommands.pro.ActionFlashlightOff");
        sendBroadcast(intent);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.finish();
        // The transition is overridden right after finish so the exit uses these slide animations.
        this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(firstTime) {
            // Cleared before posting, so later resumes, such as returning from the ad, do not
            // toggle the light again.
            firstTime = false;
            // Switch the light on shortly after the activity first appears
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // A fresh PowerLED replaces any existing one, and the toggle from its
                        // initial state turns it on.
                        powerLED = new PowerLED(mHolder);
                        powerLED.turnOn(!powerLED.getIsOn());
                        giftButton.setVisibility(powerLED.getIsOn() ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        try {
                            for (String id : cameraManager.getCameraIdList()) {
                                if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                                    cameraManager.setTorchMode(id, !isFlashOn);
                                    isFlashOn = !isFlashOn;
                                    // Unlike the click handler, this sets the gift button's
                                    // visibility without checking whether an ad is loaded.
                                    giftButton.setVisibility(isFlashOn ? View.INVISIBLE : View.VISIBLE);
                                    break;
                                }
                            }
                        } catch (CameraAccessException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, 100);
            // Sent right away, before the delayed runnable has actually switched the light.
            Intent intent = new Intent( "com.aircommands.pro.ActionFlashlightOn");
            sendBroadcast(intent);
        }
    }
    private void Init_interstitialAd()
    {
        interstitialAd = new InterstitialAd(this);
        // When ads are unavailable, no ad unit is set and nothing loads, so isLoaded stays false
        // and the power button never changes the gift button.
        if(Utility.isAdAvailable)
        {
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }
                @Override
                public void onAdClosed() {
                    // After the ad is closed the gift button is hidden, and no new load is
                    // requested here.
                    giftButton.setVisibility(View.INVISIBLE);
                }
            });

            interstitialAd.loadAd(adRequestBuilder.build());
        }
    }
}
