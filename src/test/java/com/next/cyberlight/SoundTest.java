/*
 * Checks through ShadowMediaPlayer that sounds play only while the tone button is on. A media-info
 * provider gives every sound 100 ms, and a create listener collects each player, whose resource id
 * shows which sound it was made for.
 */
package com.next.cyberlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The tone button and the sounds of the other actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SoundTest {

    @Test
    public void toneButtonTogglesSoundAndSoundsPlayOneAtATimeInOrder() {
        // The device: every sound lasts 100 ms; each player records the sound it was made for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tone = activity.findViewById(R.id.toneImageButton);
        View settings = activity.findViewById(R.id.settingsImageButton);

        // With the tone off, opening settings creates no player.
        settings.performClick();
        assertEquals(0, players.size());
        activity.findViewById(R.id.homeImageButton).performClick();

        tone.performClick();
        assertTrue(tone.isActivated());
        // With the tone on, the settings click creates a player that is playing at once. The 1 s
        // idle then lets the 100 ms sounds follow one another, giving click, click, mechanical.
        settings.performClick();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        List<Integer> played = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            played.add(player.getSourceResId());
        }
        assertEquals(Arrays.asList(R.raw.click, R.raw.click, R.raw.mechanical), played);

        // After the tone is switched off, the home click adds no player, so the count stays at 3.
        tone.performClick();
        assertFalse(tone.isActivated());
        activity.findViewById(R.id.homeImageButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3, players.size());
    }
}
