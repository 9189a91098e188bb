/*
 * Switches the camera flash between torch and off by changing the Camera flash parameters and
 * starting or stopping the preview. A constructor opens the camera and attaches a preview target:
 * either a caller's SurfaceHolder or, on Honeycomb and later, a new SurfaceTexture.
 * isCameraAvailable and ledIsOn are the state each method checks. The expected order is to
 * construct, call turnOn or turnOff as needed, then call cleanUp.
 */
package com.galmera.assistant.utils;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Drives the flash as a torch through the legacy Camera API. When opening or preview setup fails,
 * isCameraAvailable is false and the public methods do nothing, except cleanUp, which still
 * releases a camera that was opened.
 */
public class PowerLED {

    /**
     * Null if Camera.open threw, and null again after cleanUp; it can be non-null while
     * isCameraAvailable is false.
     */
    Camera ledCamera;
    boolean isCameraAvailable;
    /**
     * Records the last requested state, not a state read back from the hardware.
     */
    boolean ledIsOn=false;

    public boolean getIsOn()
    {
        return ledIsOn;
    }
    /**
     * Swaps the preview target of an already opened camera; an IOException is only printed and
     * leaves availability unchanged.
     */
    public void setSurfaceHolder(SurfaceHolder mHolder){
        if (isCameraAvailable) {
            try {
                ledCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();

            }
        }
    }
    public void stopPreview()
    {
        if (isCameraAvailable && ledCamera!=null)
        {
            ledCamera.stopPreview();
        }
    }

    public PowerLED(SurfaceHolder mHolder) {
        try {
            // Camera.open throws RuntimeException when no camera can be opened, which the outer
            // catch turns into an unavailable state.
            ledCamera = Camera.open();
            isCameraAvailable = true;

            try {
                ledCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                e.printStackTrace();
                isCameraAvailable = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            isCameraAvailable = false;
        }

    }

    public PowerLED() {
        try {
            ledCamera = Camera.open();
            isCameraAvailable=true;

            // Below Honeycomb no preview target is set and the preview is not started here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    ledCamera.setPreviewTexture(new SurfaceTexture(0));

                } catch (IOException e) {
                    e.printStackTrace();
                    isCameraAvailable = false;
                }
                // Runs even if the texture call failed; a RuntimeException from it falls to the
                // outer catch.
                ledCamera.startPreview();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            isCameraAvailable = false;
        }
    }

    public void turnOn(boolean toOn) {
        if (!isCameraAvailable) {
            return;
        }
        // Set before the camera calls, so if those throw, getIsOn still reports the requested
        // state.
        ledIsOn = toOn;

            try {
                Camera.Parameters mParameters = ledCamera.getParameters();
                mParameters.setFlashMode(ledIsOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                ledCamera.setParameters(mParameters);
                if (ledIsOn) {
                    ledCamera.startPreview();
                } else {
                    ledCamera.stopPreview();
                }
            } catch (Exception e) {
                Log.d("Tag", e.getMessage());
            }
    }
    public void turnOff()
    {
        // Does nothing when the flash is already off, whereas turnOn(false) always applies the off
        // parameters.
        if (!isCameraAvailable || !ledIsOn) {
            return;
        }
        ledIsOn = false;

        try {
            Camera.Parameters mParameters = ledCamera.getParameters();
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            ledCamera.setParameters(mParameters);
            ledCamera.stopPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    public void cleanUp() {
        if (ledCamera == null) {
            return;
        }
        // Frees the camera for other apps, also one opened before preview setup failed. This
        // object cannot drive the flash after this call.
        ledCamera.release();
        ledCamera=null;
    }

}
