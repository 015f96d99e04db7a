/*
 * Robolectric tests that drive MainActivity through touches on its switch view and clicks on the
 * SOS button, then read the torch state from the shadow CameraManager. Each test first calls
 * start, which grants or withholds CAMERA, builds the activity and fills the activity and
 * switchButton fields that the helpers read. After that, touch and dragAndRelease simulate a
 * swipe, and waitFor polls until background work has reached the camera. Two shadow subclasses
 * replace setTorchMode for the tests that need a failing torch or a slow one.
 */
package com.next.cyberlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** The torch through the switch, the camera permission, a failing camera and SOS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FlashlightTest {
    /**
     * Set in setUpDevice; torch() reads the shadow's torch state through it.
     */
    private CameraManager cameraManager;
    /**
     * Kept so the recreation test can rebuild the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Both this and switchButton are replaced after recreate, because the new activity has new
     * views.
     */
    private MainActivity activity;
    private View switchButton;

    /** The device: camera 0 has no flash, camera 1 has one. */
    @Before
    public void setUpDevice() {
        cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        CameraCharacteristics withFlash = ShadowCameraCharacteristics.newCameraCharacteristics();
        // Only camera "1" gets this key, so the first test's check that "1" lights and "0" stays
        // dark shows the app chooses the camera by this flag rather than by taking "0" first.
        shadowOf(withFlash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("1", withFlash);
    }

    private void start(boolean cameraGranted) {
        if (cameraGranted) {
            // Granted before the activity is built so it already holds the permission when it
            // starts; otherwise a test must answer the dialog with answerPermissionDialog.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the main-looper tasks posted during setup, so the views and their first state are
        // in place before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        switchButton = activity.findViewById(R.id.switchButtonImageView);
    }

    private void touch(int action, float rawY) {
        // The x coordinate is fixed at 500 and y is the given value; obtain sets the raw
        // coordinates from the same pair, so the switch sees rawY as passed.
        switchButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 500, rawY, 0));
    }

    private void dragAndRelease() {
        // A 100 px upward drag, released where it ends; the tests rely on this short drag to
        // toggle the light both on and off.
        touch(MotionEvent.ACTION_DOWN, 900);
        touch(MotionEvent.ACTION_MOVE, 800);
        touch(MotionEvent.ACTION_UP, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 5 s. Each round idles the main looper so that results posted
        // back by background threads are delivered. The final idle and assert fail the test if the
        // condition never held.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private boolean torch() {
        return torch("1");
    }

    private boolean torch(String cameraId) {
        try {
            // A NullPointerException from the shadow, which the catch expects for a torch that was
            // never set, counts as off.
            return shadowOf(cameraManager).getTorchMode(cameraId);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    private FlashlightService service() {
        // The service is reached through the application rather than the activity, which is why
        // the recreate test can expect the lit state to survive.
        return ((CyberlightApplication) activity.getApplication()).getFlashlightService();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null means no snackbar is currently in the activity's views.
        return text == null ? null : text.getText().toString();
    }

    private void assertLit(boolean lit) {
        // 737 is the knob's top Y in pixels when off, the layout top that StartTest checks, and
        // 498 is the upper clamp; the travel is 239 px on this 1080x1920 screen.
        assertEquals(lit ? 498 : 737, (int) switchButton.getY());
        assertEquals(lit, switchButton.isActivated());
        assertEquals(lit, activity.findViewById(R.id.backgroundImageView).isActivated());
        assertEquals(lit ? View.VISIBLE : View.INVISIBLE, activity.findViewById(R.id.miniPanelRightOnImageView).getVisibility());
        // The screen is kept on only while lit.
        assertEquals(lit, (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void dragAndReleaseTogglesTheTorchOfTheCameraWithAFlash() throws Exception {
        start(true);
        touch(MotionEvent.ACTION_DOWN, 900);
        // Moving far past both ends shows the clamp: -5000 stops the knob at 498 and 5000 at 737.
        touch(MotionEvent.ACTION_MOVE, -5000);
        assertEquals(498, (int) switchButton.getY());
        touch(MotionEvent.ACTION_MOVE, 5000);
        assertEquals(737, (int) switchButton.getY());
        // Releasing with the knob back at the off end still lights the torch, so the toggle does
        // not depend on where the knob stops.
        touch(MotionEvent.ACTION_UP, 5000);
        // The torch switches asynchronously, so the test polls instead of checking at once.
        waitFor(this::torch);
        assertLit(true);
        assertFalse(torch("0"));

        dragAndRelease();
        waitFor(() -> !torch());
        assertLit(false);
    }

    @Test
    public void aRecreatedScreenShowsTheTorchThatStayedLit() throws Exception {
        start(true);
        dragAndRelease();
        waitFor(this::torch);
        // recreate destroys this activity and builds a new one, so the views are fetched again
        // before assertLit.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        switchButton = activity.findViewById(R.id.switchButtonImageView);
        assertLit(true);
    }

    private Camera legacyCamera() {
        // Reads the service's private mCamera field by reflection.
        return ReflectionHelpers.getField(service(), "mCamera");
    }

    @Test
    public void beforeApi23TheCameraIsReleasedWhenTheLightGoesOff() throws Exception {
        start(true);
        int sdk = Build.VERSION.SDK_INT;
        // Reporting API 22 makes the service use android.hardware.Camera instead of camera2; the
        // finally puts the real value back even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            dragAndRelease();
            // The null check comes first because mCamera is empty until the light goes on.
            waitFor(() -> legacyCamera() != null && shadowOf(legacyCamera()).isPreviewing());
            // The camera object is captured before switching off, so the wait checks this object
            // even if the field is cleared.
            Camera camera = legacyCamera();
            dragAndRelease();
            waitFor(() -> shadowOf(camera).isReleased());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** The permission dialog's answer to the last request, as the system delivers it. */
    private void answerPermissionDialog(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Guards against answering a request for some other permission.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (granted) {
            // The grant must come before the answer, so that a later permission check by the app
            // finds it held.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{
                        granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Delivers the answer on the platform's internal permission-result path, so the activity
        // receives it as if the dialog had closed.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutCameraPermissionTheSwitchAsksAndOnlyAGrantLightsTheTorch() throws Exception {
        // The request made at start is denied. A drag then asks again, and a second denial leaves
        // the switch off with the activation error. A third request, granted, lights the torch.
        start(false);
        answerPermissionDialog(false);
        dragAndRelease();
        assertFalse(service().isEnabled());
        answerPermissionDialog(false);
        assertLit(false);
        assertEquals(activity.getString(R.string.err_flashlight_activation_error), snackbarText());

        dragAndRelease();
        answerPermissionDialog(true);
        waitFor(this::torch);
        assertLit(true);
    }

    @Implements(CameraManager.class)
    public static class FailingCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            throw new IllegalStateException(new CameraAccessException(CameraAccessException.CAMERA_IN_USE));
        }
    }

    @Test
    @Config(shadows = FailingCameraManager.class)
    public void aFailingCameraShowsTheErrorAndForcesTheStateOff() throws Exception {
        start(true);
        dragAndRelease();
        waitFor(() -> snackbarText() != null);
        assertEquals(activity.getString(R.string.err_flashlight_activation_error), snackbarText());
        assertFalse(service().isEnabled());
        assertLit(false);
    }

    /** A torch that takes 30 ms to switch, as real hardware can. */
    @Implements(CameraManager.class)
    public static class SlowCameraManager extends ShadowCameraManager {
        @Implementation
        @Override
        protected void setTorchMode(String cameraId, boolean enabled) {
            long end = System.currentTimeMillis() + 30;
            while (System.currentTimeMillis() < end) {
                Thread.yield();
            }
            // After the delay the normal shadow records the mode, so torch() still sees it.
            super.setTorchMode(cameraId, enabled);
        }
    }

    @Test
    @Config(shadows = SlowCameraManager.class)
    public void quickTogglesInSosModeLeaveNoBlinkingBehind() throws Exception {
        // SOS is turned on, then the light is toggled four times (on, off, on, off) while earlier
        // slow torch calls may still be running. After a 1 s grace period the torch must stay dark
        // for 1.5 s, sampled every 2 ms, so no leftover blinking may light it again.
        start(true);
        activity.findViewById(R.id.sosImageButton).performClick();
        for (int i = 0; i < 4; i++) {
            dragAndRelease();
        }
        assertFalse(service().isEnabled());
        Thread.sleep(1000);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(2)) {
            assertFalse(torch());
        }
    }

    /** Lengths in ms of the next count times the torch is lit. */
    private List<Long> flashes(int count) throws InterruptedException {
        // Samples every 2 ms for up to 8 s. Each on-to-off change records the time since the last
        // off-to-on change. Timing starts at the first sample, so a flash already lit then is
        // recorded shorter than it was.
        List<Long> flashes = new ArrayList<>();
        long end = System.currentTimeMillis() + 8000;
        boolean wasLit = torch();
        long since = System.currentTimeMillis();
        while (flashes.size() < count && System.currentTimeMillis() < end) {
            boolean lit = torch();
            long now = System.currentTimeMillis();
            if (lit != wasLit) {
                if (wasLit) {
                    flashes.add(now - since);
                }
                wasLit = lit;
                since = now;
            }
            Thread.sleep(2);
        }
        // Fails if fewer than count flashes ended within the 8 s.
        assertEquals(count, flashes.size());
        return flashes;
    }

    @Test
    public void sosBlinksInMorseWhileLitAndItsEndRestoresTheSteadyLight() throws Exception {
        start(true);
        View sos = activity.findViewById(R.id.sosImageButton);
        sos.performClick();
        assertTrue(sos.isActivated());
        assertFalse(torch());

        dragAndRelease();
        waitFor(this::torch);
        List<Long> flashes = flashes(5);
        // The 300 ms limit is twice a dot and two thirds of a dash, which leaves room for sampling
        // and scheduling delays.
        for (int i = 0; i < 5; i++) {
            // S: three dots of 150 ms, then O: dashes of 450 ms.
            assertTrue(flashes.toString(), i < 3 ? flashes.get(i) < 300 : flashes.get(i) >= 300);
        }

        // Ending SOS while lit must bring back the steady light: the torch is still on when
        // sampled 400 ms later, and the service is still enabled.
        sos.performClick();
        assertFalse(sos.isActivated());
        waitFor(this::torch);
        Thread.sleep(400);
        assertTrue(torch());
        assertTrue(service().isEnabled());
    }
}
