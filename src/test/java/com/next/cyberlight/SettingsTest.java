/*
 * Robolectric tests of the settings screen. Clicking settings slides the main screen left to
 * reveal it; the about and imprint links put pages into fragmentFrame; and Back unwinds one layer
 * at a time. click and pressBack advance the main looper's clock by 1500 ms, so slide animations
 * finish before positions are read.
 */
package com.next.cyberlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings panel, its pages, links and panels, and Back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest {
    private MainActivity activity;
    private View mainScreen;
    private View miniPanelShadow;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The X of the mainFragment view shows how far the screen has slid.
        mainScreen = activity.getSupportFragmentManager().findFragmentById(R.id.mainFragment).getView();
        miniPanelShadow = activity.findViewById(R.id.miniPanelRightShadowImageView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void pressBack() {
        // Both key events are sent, because Android runs Back handling on key up, not on key down.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private void assertSettingsOpen(boolean open) {
        // With settings open, the main screen sits at X -1350 on the 1080 px screen and its drop
        // shadow 540 px to its right, at -810; closed, they sit at 0 and 540.
        assertEquals(open ? -1350 : 0, (int) mainScreen.getX());
        assertEquals(open ? -1350 + 540 : 540, (int) activity.findViewById(R.id.mainDropShadowImageView).getX());
        assertEquals(open ? View.VISIBLE : View.GONE, miniPanelShadow.getVisibility());
    }

    @Test
    public void settingsSlideInAndHomeOrBackSlideThemOut() {
        click(R.id.settingsImageButton);
        assertSettingsOpen(true);
        assertTrue(activity.findViewById(R.id.aboutTextView).isShown());
        click(R.id.homeImageButton);
        assertSettingsOpen(false);

        click(R.id.settingsImageButton);
        // The first Back closes settings; the second, with nothing left open, finishes the
        // activity.
        pressBack();
        assertSettingsOpen(false);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutAndImprintOpenOverTheScreenAndBackRemovesThemBeforeClosingSettings() {
        click(R.id.settingsImageButton);
        // The three arrays are parallel and indexed by i: link, expected text and page class.
        int[] links = {R.id.aboutTextView, R.id.imprintTextView};
        int[] texts = {R.string.about_text, R.string.imprint_text};
        Class<?>[] pages = {AboutFragment.class, ImprintFragment.class};
        for (int i = 0; i < 2; i++) {
            click(links[i]);
            View frame = activity.findViewById(R.id.fragmentFrame);
            assertTrue(frame.isShown());
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
            assertEquals(pages[i], page.getClass());
            // The page's text is the first child of its root view.
            TextView text = (TextView) ((ViewGroup) page.getView()).getChildAt(0);
            assertEquals(activity.getString(texts[i]), text.getText().toString());
            assertTrue(text.isShown());

            // Back removes only the page: the frame is hidden and no fragment is left in it, while
            // settings stay open.
            pressBack();
            assertEquals(View.GONE, frame.getVisibility());
            assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame));
            assertSettingsOpen(true);
        }
    }

    @Test
    public void privacyPolicyOpensItsUrlInABrowser() {
        click(R.id.privacyPolicyTextView);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/privacy-policy", intent.getDataString());
    }

    @Test
    public void contactAndOtherAppsPanelsToggleAndCloseEachOther() {
        // Opening one panel closes the other, and clicking the open panel's own link again closes
        // it.
        View contact = activity.findViewById(R.id.contactView);
        View otherApps = activity.findViewById(R.id.otherAppsLinearLayout);
        click(R.id.contactTextView);
        assertTrue(contact.isShown());
        click(R.id.otherAppsTextView);
        assertTrue(otherApps.isShown());
        assertFalse(contact.isShown());
        click(R.id.contactTextView);
        assertTrue(contact.isShown());
        assertFalse(otherApps.isShown());
        click(R.id.contactTextView);
        assertFalse(contact.isShown());
    }
}
