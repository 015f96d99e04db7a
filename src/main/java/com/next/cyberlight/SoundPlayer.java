/*
 * Plays short sound effects one at a time when enabled, and it starts disabled. play queues a
 * resource while sound is on and drops it while sound is off. Each finished sound releases its
 * player and starts the next queued one.
 */
package com.next.cyberlight;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class SoundPlayer {

    private boolean mEnabled = false;
    private final Context mContext;
    private MediaPlayer mMediaPlayer;
    private List<Integer> queue = new ArrayList<>();
    /**
     * True from the start of a sound until its completion callback, so later requests wait in the
     * queue instead of overlapping.
     */
    private boolean mIsPlaying;

    public SoundPlayer(Context context) {
        this.mContext = context;
    }

    public boolean isEnabled() {
        return this.mEnabled;
    }

    public void toggle() {
        this.mEnabled = !this.mEnabled;
    }

    public void play(int soundResourceId) {
        if (this.mEnabled) {
            queue.add(soundResourceId);
            playQueue();
        }
    }

    private void playQueue() {
        if (!mIsPlaying && !queue.isEmpty()) {
            this.mIsPlaying = true;
            Integer nextSound = queue.remove(0);
            mMediaPlayer = MediaPlayer.create(mContext, nextSound);
            mMediaPlayer
                    .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mMediaPlayer.release();
                            mIsPlaying = false;
                            playQueue();
                        }
                    });
            mMediaPlayer.start();
        }
    }
}
