/*
 * Hosts the full-screen main screen. It takes the shared FlashlightService and SoundPlayer from
 * the application, places design-grid views once the root has a size, and mirrors the torch state
 * in an indicator and a keep-screen-on flag through a broadcast registered while resumed. Opening
 * settings slides the main fragment and drop shadow off to the left while the mini panel shifts
 * right, and closing reverses both, each with a sound. Child fragments stack in a separate frame,
 * and Back unwinds that frame first, then settings, then the activity.
 */
package com.next.cyberlight;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_CODE_ASK_CAMERA_PERMISSION = 0x65;
    private SoundPlayer mSoundPlayer;
    private FlashlightService mFlashlightService;
    private View mContentView;
    private View miniPanelRightLayout;
    private ImageView miniPanelRightOnImageView;
    private ImageView miniPanelRightImageView;
    private ImageView miniPanelRightShadowImageView;
    /**
     * Tracks whether the main fragment is slid aside, so onBackPressed can close settings before
     * leaving.
     */
    private boolean settingsIsOpened = false;
    /**
     * Every slide, opening or closing, lasts 1.3 s.
     */
    static final private long SLIDER_ANIMATION_DURATION = 1300l;
    private ImageView mainDropShadowImageView;
    private View fragmentFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        CyberlightApplication application = (CyberlightApplication) getApplication();
        // Both come from the application object, so the torch state survives this activity being
        // recreated.
        mFlashlightService = application.getFlashlightService();
        mSoundPlayer = application.getSoundPlayer();

        mContentView = findViewById(R.id.rootView);
        // The fullscreen flags are applied at once. A later tap on the root runs hide(), which
        // restores them after the user has brought the bars back.
        doSetFullscreenMode();
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });


        miniPanelRightLayout = findViewById(R.id.miniPanelRightLayout);

        miniPanelRightImageView = (ImageView) findViewById(R.id.miniPanelRightImageView);
        miniPanelRightOnImageView = (ImageView) findViewById(R.id.miniPanelRightOnImageView);
        // The torch indicator stays hidden until flashlightStateChangeReceiver runs in onResume.
        miniPanelRightOnImageView.setVisibility(View.INVISIBLE);
        miniPanelRightShadowImageView = (ImageView) findViewById(R.id.miniPanelRightShadowImageView);
        // The panel shadow is shown only while settings are open.
        miniPanelRightShadowImageView.setVisibility(View.INVISIBLE);
        mainDropShadowImageView = (ImageView) findViewById(R.id.mainDropShadowImageView);

        // Sizes are zero before the first layout pass, so ComponentAligner must wait for it. The
        // listener removes itself, using the older method name before API 16, so the views are
        // placed only once.
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mContentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                ComponentAligner componentAligner = new ComponentAligner(mContentView);
                // The numbers are design-grid pixels. On a 720-wide screen the factor is 720/1080
                // ≈ 0.667, so left 715 becomes 476 and width 365 becomes 243.
                componentAligner.positionView(miniPanelRightLayout, 715, 889, 365, 1031);
                componentAligner.resizeView(miniPanelRightImageView, 318, 986);
                componentAligner.resizeView(miniPanelRightOnImageView, 202, 370);

                // Starts at the grid's horizontal middle (540) and spans the full design height.
                componentAligner.positionView(mainDropShadowImageView, 540, 0, 728, ComponentAligner.PSD_HEIGHT);
            }
        });
        fragmentFrame = findViewById(R.id.fragmentFrame);

        // Same check as FlashlightService.toggle, asked up front so the first toggle is not
        // refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Calligraphy apply the default font from CyberlightApplication to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed. onReceive reads the service's current state, so calling
        // it here also shows a light that stayed on while this activity was recreated or paused.
        registerReceiver(flashlightStateChangeReceiver, new IntentFilter(FlashlightService.ACTION_FLASHLIGHT_STATE_CHANGED));
        flashlightStateChangeReceiver.onReceive(this, null);
        // Trigger the initial hide() shortly after the activity has been
        // resumed.
        delayedHide(100);
    }

    @Override
    protected void onPause() {
        // Unregistered before super, mirroring the registration in onResume.
        unregisterReceiver(flashlightStateChangeReceiver);
        super.onPause();
    }

    private BroadcastReceiver flashlightStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is ignored and the state is read from the service, which is why onResume
            // can pass null.
            boolean isEnabled = mFlashlightService.isEnabled();
            miniPanelRightOnImageView.setVisibility(isEnabled ? View.VISIBLE : View.INVISIBLE);

            // Keeps the display awake only while the service reports the torch on.
            if (isEnabled)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };
    /**
     * Second stage of hide(), run 300 ms after the action bar is hidden.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            doSetFullscreenMode();
        }
    };

    private void hide() {
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.postDelayed(mHidePart2Runnable, 300);
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler mHideHandler = new Handler();
        private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private void delayedHide(int delayMillis) {
        // Dropping any pending run first keeps repeated resumes to one scheduled hide.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @SuppressLint("InlinedApi")
    private void doSetFullscreenMode() {
        // Sticky immersive mode lets a swipe show the bars only briefly. The two layout flags keep
        // the content from shifting as the bars come and go.
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    public void openSettingsView() {
        // Shifts left by 1.25 root widths, so on a 1080 px root dx is -1350.
        final float dx = -(mContentView.getWidth() * 1.25f);
        TranslateAnimation a = new TranslateAnimation(0, dx, 0, 0);
        a.setDuration(SLIDER_ANIMATION_DURATION);

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        final View mainFragmentView = mainFragment.getView();
        // The same animation drives the fragment and the drop shadow, so they move in step.
        mainFragmentView.startAnimation(a);

        miniPanelRightShadowImageView.setVisibility(View.VISIBLE);
        mainDropShadowImageView.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // TranslateAnimation moves only the drawing and has no fill-after here, so at the
                // end setX moves the views for real to keep them off-screen.
                mainFragmentView.setX(mainFragmentView.getX() + dx);
                mainDropShadowImageView.setX(mainDropShadowImageView.getX() + dx);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The mini panel slides right by a third of its width. Fill-after holds the drawn offset
        // without moving the view, so closeSettingsView animates from that offset back to zero.
        a = new TranslateAnimation(0, miniPanelRightLayout.getWidth() / 3, 0, 0);
        a.setDuration(SLIDER_ANIMATION_DURATION);
        a.setFillAfter(true);

        miniPanelRightLayout.startAnimation(a);
        // Set when the slide starts, not when it ends.
        settingsIsOpened = true;

        mSoundPlayer.play(R.raw.mechanical);
    }

    public void closeSettingsView() {
        // Mirrors openSettingsView by adding back the same 1.25-width shift, so setX returns the
        // views to their starting X.
        final float dx = mContentView.getWidth() * 1.25f;
        TranslateAnimation a = new TranslateAnimation(0, dx, 0, 0);
        a.setDuration(SLIDER_ANIMATION_DURATION);

        Fragment mainFragment = getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        final View mainFragmentView = mainFragment.getView();
        mainFragmentView.startAnimation(a);

        mainDropShadowImageView.startAnimation(a);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Makes the fragment visible as it slides back, in case it was hidden.
                mainFragmentView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mainFragmentView.setX(mainFragmentView.getX() + dx);
                mainDropShadowImageView.setX(mainDropShadowImageView.getX() + dx);
                // The panel shadow is removed only after the slide-back finishes.
                miniPanelRightShadowImageView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        a = new TranslateAnimation(miniPanelRightLayout.getWidth() / 3, 0, 0, 0);
        a.setDuration(SLIDER_ANIMATION_DURATION);
        a.setFillAfter(true);

        miniPanelRightLayout.startAnimation(a);
        settingsIsOpened = false;

        mSoundPlayer.play(R.raw.mechanical_reverse);
    }

    @Override
    public void onBackPressed() {
        // isShown is true only when the frame and all its ancestors are visible.
        if(fragmentFrame.isShown())
            closeChildFragment();
        else if(settingsIsOpened)
            closeSettingsView();
        else
            super.onBackPressed();
    }

    public void openAboutFragment() {
        // Uses add, not replace, so each call stacks another fragment in the frame. The frame is
        // shown before the transaction commits.
        fragmentFrame.setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragmentFrame, new AboutFragment())
                .commit();

    }

    public void openImprintFragment() {
        fragmentFrame.setVisibility(View.VISIBLE);
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .add(R.id.fragmentFrame, new ImprintFragment())
                .commit();

    }

    public void closeChildFragment() {
        // Removes the fragment that findFragmentById returns for the frame, then hides the frame
        // so the next Back falls through to the settings check.
        FragmentManager manager = getSupportFragmentManager();
        manager.beginTransaction()
                .remove(manager.findFragmentById(R.id.fragmentFrame))
                .commit();
        fragmentFrame.setVisibility(View.GONE);
    }
}
