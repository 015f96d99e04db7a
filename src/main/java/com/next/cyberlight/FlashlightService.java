/*
 * Switches the camera torch and keeps its on and SOS flags. toggle() flips the on flag at once,
 * broadcasts it, and leaves the camera work to a pool task, while SOS mode swaps the steady light
 * for a looping Morse blink task. Camera calls from the toggle task, toggleSOSModeTask and the
 * blink loop all go through the instance's lock, so they take turns. A camera failure becomes a
 * FlashlightException, which broadcasts an error and turns the on flag off. Other code hears of
 * changes through the three broadcast actions and reads state through the getters.
 */
package com.next.cyberlight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Method;

public class FlashlightService {
    /**
     * The canonical class name prefixes the action strings below, which keeps them specific to
     * this class.
     */
    private static final String TAG = FlashlightService.class.getCanonicalName();

    public static final String ACTION_FLASHLIGHT_STATE_CHANGED = TAG + ".ACTION_FLASHLIGHT_STATE_CHANGED";
    public static final String ACTION_FLASHLIGHT_REQUIRE_PERMISSION = TAG + ".ACTION_FLASHLIGHT_REQUIRE_PERMISSION";
    public static final String ACTION_FLASHLIGHT_ACTIVATION_ERROR = TAG + ".ACTION_FLASHLIGHT_ACTIVATION_ERROR";

    private final Context mContext;
    /**
     * Used only below API 23, where it stays open while the light is on.
     */
    private Camera mCamera;
    /**
     * Holds the running blink loop, or null when SOS is not blinking.
     */
    private SOSAsyncTask sosAsyncTask;

    private boolean flashlightEnabled = false;
    private boolean sosModeEnabled = false;

    public FlashlightService(Context context) {
        mContext = context;
    }

    public boolean isEnabled() {
        return flashlightEnabled;
    }

    private void setEnabled(boolean enabled) {
        // The flag is set before the broadcast so that receivers calling isEnabled see the new
        // value. The broadcast goes out even when the value did not change.
        flashlightEnabled = enabled;
        mContext.sendBroadcast(new Intent(ACTION_FLASHLIGHT_STATE_CHANGED));
    }

    public void toggle() {
        // Without the CAMERA grant on API 23+, nothing changes and the UI is asked to request the
        // permission. Older versions grant it at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mContext.sendBroadcast(new Intent(ACTION_FLASHLIGHT_REQUIRE_PERMISSION));
            return;
        }
        // The flag is flipped on the calling thread before any camera work, so the UI reflects it
        // at once. A later failure turns it back off through flashlightExceptionWasThrown.
        setEnabled(!flashlightEnabled);

        final AsyncTask<Void, Void, FlashlightException> asyncTask = new AsyncTask<Void, Void, FlashlightException>() {
            @Override
            protected FlashlightException doInBackground(Void... voids) {
                try {
                    // Reads flashlightEnabled and sosModeEnabled when the task runs, not when
                    // toggle() was called. The lock makes tasks of quick toggles take turns.
                    synchronized (FlashlightService.this) {
                        if (sosModeEnabled)
                            toggleSOSModeTask(flashlightEnabled);
                        else
                            toggleFlashlight(flashlightEnabled);
                    }
                    return null;
                } catch (FlashlightException exception) {
                    return exception;
                }
            }

            @Override
            protected void onPostExecute(FlashlightException exception) {
                // Runs on the main thread after the background work, and a null result means
                // success.
                if (exception != null)
                    flashlightExceptionWasThrown(exception);
            }
        };
        // On the shared pool, tasks from quick toggles may run at the same time, and the lock
        // inside doInBackground orders them.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void toggleFlashlight(boolean enabled) throws FlashlightException {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
                // Because of the break, only the first camera that reports a flash unit is
                // switched.
                for (String id : cameraManager.getCameraIdList()) {
                    CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                    if (Boolean.TRUE.equals(c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                        // setTorchMode is found by reflection, so a missing or failing method
                        // surfaces as an exception that is wrapped below.
                        Method method = cameraManager.getClass().getMethod("setTorchMode", String.class, boolean.class);
                        method.invoke(cameraManager, id, enabled);
                        break;
                    }
                }
            } else {
                // The legacy Camera is kept while the light is on, SOS blinks included, and
                // released when it goes off. The dummy SurfaceTexture gives startPreview a target.
                if (mCamera == null) {
                    mCamera = Camera.open();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        mCamera.setPreviewTexture(new SurfaceTexture(0));
                }
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(parameters);
                mCamera.startPreview();
                // Tests the field, not the parameter. During SOS blinks the parameter alternates
                // but the field stays true, so the camera stays open. Once toggle() turns the
                // light off, both are false and the camera is released.
                if (!flashlightEnabled) {
                    mCamera.release();
                    mCamera = null;
                }
            }
        } catch (Exception exception) {
            // Every camera or reflection error reaches the caller as a FlashlightException.
            throw new FlashlightException(exception);
        }
    }

    /**
     * While the light is off only the flag flips, and the next toggle() starts blinking. Otherwise
     * the switch runs on the calling thread and may wait for the lock held by a toggle task or a
     * blink step.
     */
    public void toggleSosMode() {
        sosModeEnabled = !sosModeEnabled;
        if (flashlightEnabled) {
            try {
                toggleSOSModeTask(sosModeEnabled);
            } catch (FlashlightException exception) {
                flashlightExceptionWasThrown(exception);
            }
        }
    }

    /**
     * The parameter shadows the field. Enabling turns the steady light off before blinking.
     * Disabling cancels the loop, then restores the steady light from flashlightEnabled. The loop
     * switches the torch only under the same lock, so it can't override the restored light.
     */
    private synchronized void toggleSOSModeTask(boolean sosModeEnabled) throws FlashlightException {
        if (sosModeEnabled) {
            toggleFlashlight(false);
            // The earlier loop is cancelled before its reference is replaced, so it stops
            // switching the torch at its next locked check.
            if (sosAsyncTask != null)
                sosAsyncTask.cancel(true);
            sosAsyncTask = new SOSAsyncTask();
            sosAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (sosAsyncTask != null) {
                sosAsyncTask.cancel(true);
                sosAsyncTask = null;
            }
            toggleFlashlight(flashlightEnabled);
        }
    }

    /**
     * Called from the main thread, from the blink loop's thread and from toggleSosMode's caller.
     * The error broadcast goes out first, then the off state, and sosModeEnabled keeps its value.
     */
    private void flashlightExceptionWasThrown(FlashlightException e) {
        e.printStackTrace();
        mContext.sendBroadcast(new Intent(ACTION_FLASHLIGHT_ACTIVATION_ERROR));
        setEnabled(false);
    }

    public boolean isSosModeEnabled() {
        return sosModeEnabled;
    }

    /**
     * Extends Throwable directly, which makes it a checked exception that catch (Exception) blocks
     * do not catch.
     */
    public static class FlashlightException extends Throwable{
        public FlashlightException(Throwable throwable) {
            super(throwable);
        }
    }

    private class SOSAsyncTask extends AsyncTask<Void, Void, Void>{
        /**
         * Timings are in milliseconds: a dot lights for 150 and a dash for 450.
         */
        private int DOT = 150;
        private int DASH = DOT * 3;
        /**
         * A zero marks a letter gap. Every signal is followed by a 150 ms pause and a zero adds
         * 450, so letters start 600 ms apart.
         */
        private int[] SOS_MORSE_CODE = {
                DOT, DOT, DOT,  // S
                0,
                DASH, DASH, DASH, // O
                0,
                DOT, DOT, DOT  // S
        };

        @Override
        protected Void doInBackground(Void... voids) {
            int i = 0;
            // cancel(true) interrupts a sleep and ends the loop, possibly with the light on. The
            // canceller restores the light, and a cancelled loop no longer switches it.
            while (!isCancelled()) {
                int duration = SOS_MORSE_CODE[i];
                try {
                    if (duration != 0) {
                        synchronized (FlashlightService.this) {
                            if (isCancelled())
                                break;
                            toggleFlashlight(true);
                        }
                        Thread.sleep(duration);
                        synchronized (FlashlightService.this) {
                            if (isCancelled())
                                break;
                            toggleFlashlight(false);
                        }
                        Thread.sleep(DOT);
                    } else {
                        Thread.sleep(DASH);
                    }

                    // Wraps after the eleventh entry. The 1050 ms sleep plus the last 150 ms pause
                    // gives 1200 ms between repeats.
                    i = (i + 1) % (SOS_MORSE_CODE.length);
                    if (i == 0)
                        Thread.sleep(DOT * 7);
                } catch (InterruptedException e) {
                    break;
                } catch (FlashlightException e) {
                    flashlightExceptionWasThrown(e);
                    break;
                }
            }
            return null;
        }
    }
}
