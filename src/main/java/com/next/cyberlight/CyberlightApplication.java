/*
 * Creates one FlashlightService and one SoundPlayer for the process and hands them to activities,
 * so the torch state outlives any one activity. It also sets the app's default font.
 */
package com.next.cyberlight;

import android.app.Application;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class CyberlightApplication extends Application {
    private FlashlightService mFlashlightService;
    private SoundPlayer mSoundPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        mFlashlightService = new FlashlightService(this);
        mSoundPlayer = new SoundPlayer(this);

        // The font applies only in contexts wrapped by CalligraphyContextWrapper, as MainActivity
        // does.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Marvel-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
    }

    public FlashlightService getFlashlightService() {
        return mFlashlightService;
    }

    public SoundPlayer getSoundPlayer() {
        return mSoundPlayer;
    }
}
