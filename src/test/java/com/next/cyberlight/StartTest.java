/*
 * Checks the first screen after launch. The qualifiers give 360x640 dp at xxhdpi (3x), so
 * 1080x1920 px. It covers view positions in pixels, the Calligraphy font, the fullscreen flag, the
 * screen not being kept on, and the camera permission request.
 */
package com.next.cyberlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {

    @Test
    public void startShowsTheMainScreenPlacedOnTheGridAndAsksForTheCamera() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getApplication() instanceof CyberlightApplication);
        View root = activity.findViewById(R.id.rootView);
        assertEquals(1080, root.getWidth());
        assertEquals(1920, root.getHeight());
        View switchButton = activity.findViewById(R.id.switchButtonImageView);
        // 402 = (1080 - 276) / 2, so the switch is centred; 737 is the off position that
        // FlashlightTest also expects.
        assertEquals(402, switchButton.getLeft());
        assertEquals(737, switchButton.getTop());
        assertEquals(276, switchButton.getWidth());
        View sos = activity.findViewById(R.id.sosImageButton);
        assertEquals(441, sos.getLeft());
        assertEquals(1499, sos.getTop());
        assertTrue(activity.findViewById(R.id.backgroundImageView).isShown());
        assertTrue(activity.findViewById(R.id.settingsImageButton).isShown());
        assertTrue(activity.findViewById(R.id.toneImageButton).isShown());
        TextView about = activity.findViewById(R.id.aboutTextView);
        assertTrue(about.isShown());
        assertNotNull(about.getTypeface());
        // assertSame holds because Calligraphy's TypefaceUtils caches typefaces by path, so the
        // text view must use exactly this font.
        assertSame(TypefaceUtils.load(activity.getAssets(), "fonts/Marvel-Regular.ttf"), about.getTypeface());
        assertEquals(715, activity.findViewById(R.id.miniPanelRightLayout).getLeft());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.miniPanelRightOnImageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentFrame).getVisibility());
        assertTrue((root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The camera permission is requested at start, before any touch on the switch.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
