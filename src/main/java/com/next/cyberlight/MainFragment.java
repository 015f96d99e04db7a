/*
 * Drives the flashlight from the main screen: the switch image is dragged between two screen
 * heights worked out at first layout, and releasing it toggles the shared flashlight service. The
 * service and sound player come from the application object, and the host activity is kept from
 * onAttach. The switch and background follow the service through broadcasts handled only between
 * onResume and onPause. A permission broadcast starts a camera permission request, and a grant
 * toggles the service once more.
 */
package com.next.cyberlight;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

/**
 * Main screen with a vertical drag switch for the flashlight, plus settings, SOS and sound
 * buttons. The UI takes the flashlight state at its first layout, then follows it through
 * broadcasts received while the fragment is resumed.
 */
public class MainFragment extends Fragment {

    /**
     * Matched in onRequestPermissionsResult so only the camera request started by the receiver is
     * handled there.
     */
    private static final int REQUEST_CODE_ASK_CAMERA_PERMISSION = 201;
    /**
     * Screen Y of the switch when off. It is the larger of the two, as it sits lower, and stays 0
     * until the first layout pass sets it.
     */
    private int switchButtonOffY;
    /**
     * Screen Y of the switch when on, above the off position, so always the smaller value once
     * laid out.
     */
    private int switchButtonOnY;
    private FlashlightService mFlashlightService;
    private SoundPlayer mSoundPlayer;
    /**
     * Set in onAttach. The cast requires the host to be a MainActivity.
     */
    private MainActivity mMainActivity;
    private ImageView switchButtonImageView;
    private ImageButton settingsImageButton;
    private ImageButton sosImageButton;
    private ImageButton toneImageButton;
    private ImageView backgroundImageView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the manifest names CyberlightApplication as the application class.
        CyberlightApplication app = (CyberlightApplication) getContext()
                .getApplicationContext();
        this.mFlashlightService = app.getFlashlightService();
        this.mSoundPlayer = app.getSoundPlayer();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container,
                false);
        this.backgroundImageView = (ImageView) rootView.findViewById(R.id.backgroundImageView);
        this.switchButtonImageView = (ImageView) rootView.findViewById(R.id.switchButtonImageView);
        this.switchButtonImageView.setOnTouchListener(new View.OnTouchListener() {
            // Gap between the finger and the switch top, taken at touch-down, so dragging keeps
            // that gap instead of snapping the view's top to the finger.
            private float dy;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Example: finger at raw Y 900 with the switch at Y 700 gives dy 200. A
                        // move to 850 then places the switch at 650.
                        dy = event.getRawY()
                                - MainFragment.this.switchButtonImageView.getY();
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Any release toggles, even a tap with no drag. The switch is left where
                        // it was dropped until flashlightStateChanged moves it to an end position.
                        MainFragment.this.mFlashlightService.toggle();
                        // The state is read after toggling, so the rising sound plays only when
                        // the light has just come on.
                        if (MainFragment.this.mFlashlightService.isEnabled()) {
                            mSoundPlayer.play(R.raw.zoop);
                        }
                        else {
                            mSoundPlayer.play(R.raw.zoop_reverse);
                        }
                        result = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float y = event.getRawY() - dy;
                        // Clamps to the track. The min keeps it from going below the off position
                        // and the max keeps it from going above the on one. With on 300 and off
                        // 450, a raw value of 500 becomes 450 and 250 becomes 300.
                        y = Math.min(y, switchButtonOffY);
                        y = Math.max(y, switchButtonOnY);
                        MainFragment.this.switchButtonImageView.setY(y);
                        result = true;
                        break;
                }
                return result;
            }
        });
        this.settingsImageButton = (ImageButton) rootView
                .findViewById(R.id.settingsImageButton);
        this.settingsImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundPlayer.play(R.raw.click);
                MainFragment.this.mMainActivity.openSettingsView();
            }
        });
        this.sosImageButton = (ImageButton) rootView.findViewById(R.id.sosImageButton);
        this.sosImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainFragment.this.mFlashlightService.toggleSosMode();
                // The button's activated state mirrors SOS mode as read after the toggle.
                MainFragment.this.sosImageButton.setActivated(MainFragment.this.mFlashlightService.isSosModeEnabled());
                mSoundPlayer.play(R.raw.click);
            }
        });
        this.toneImageButton = (ImageButton) rootView.findViewById(R.id.toneImageButton);
        this.toneImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSoundPlayer.toggle();
                // The click is played after toggling, and play ignores calls while sound is off,
                // so it is heard only when sound has just been switched on.
                MainFragment.this.toneImageButton.setActivated(mSoundPlayer.isEnabled());
                mSoundPlayer.play(R.raw.click);
            }
        });
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself first makes this run for the first layout only. Builds
                        // before that level only offer the older, deprecated method name.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            rootView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        ComponentAligner componentAligner = new ComponentAligner(
                                MainFragment.this.getView());
                        // The background takes the full design size, so the other views are placed
                        // in the same design coordinates.
                        componentAligner.positionView(
                                MainFragment.this.backgroundImageView, 0, 0,
                                ComponentAligner.PSD_WIDTH, ComponentAligner.PSD_HEIGHT);
                        componentAligner.positionView(
                                switchButtonImageView, 402, 737, 276, 519);
                        // The off position equals the switch's layout top (737). The on position
                        // is 239 design units higher (737 - 498).
                        MainFragment.this.switchButtonOffY = componentAligner
                                .psdToScreenTop(737);
                        MainFragment.this.switchButtonOnY = componentAligner
                                .psdToScreenTop(498);
                        // Once the switch is laid out at its new top, it shows the current state,
                        // which a recreated view must not lose.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                flashlightStateChanged(MainFragment.this.mFlashlightService.isEnabled());
                            }
                        });
                        componentAligner.positionView(
                                MainFragment.this.settingsImageButton, 572,
                                1281, 201, 221);
                        componentAligner.positionView(
                                MainFragment.this.sosImageButton, 441, 1499, 201, 221);
                        componentAligner.positionView(
                                MainFragment.this.toneImageButton, 310, 1281, 202, 221);
                    }
                });
        return rootView;
    }

    /**
     * One receiver serves all three actions registered in onResume and tells them apart by the
     * intent action.
     */
    private BroadcastReceiver flashlightStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FlashlightService.ACTION_FLASHLIGHT_STATE_CHANGED.equals(action)) {
                // The new state is read from the service, not from the intent, so the UI matches
                // whatever the service holds.
                boolean enabled = MainFragment.this.mFlashlightService.isEnabled();
                flashlightStateChanged(enabled);
            }
            else if (FlashlightService.ACTION_FLASHLIGHT_REQUIRE_PERMISSION.equals(action)) {
                // The answer comes back in onRequestPermissionsResult under
                // REQUEST_CODE_ASK_CAMERA_PERMISSION.
                MainFragment.this.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_ASK_CAMERA_PERMISSION);
            }
            else if (FlashlightService.ACTION_FLASHLIGHT_ACTIVATION_ERROR.equals(action)) {
                // Puts the switch back to off, since a drag may have left it halfway, and then
                // reports the error.
                flashlightStateChanged(false);
                Snackbar.make(getView(), R.string.err_flashlight_activation_error, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Snaps the switch to one end and sets the activated state of both images. The positions are
     * only right after the first layout has set switchButtonOnY and switchButtonOffY.
     */
    private void flashlightStateChanged(boolean enabled) {
        MainFragment.this.switchButtonImageView.setY(enabled ? switchButtonOnY : switchButtonOffY);
        MainFragment.this.switchButtonImageView.setActivated(enabled);
        MainFragment.this.backgroundImageView.setActivated(enabled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_CAMERA_PERMISSION) {
            // grantResults is empty when the request was cancelled
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant the service is toggled again. Its new state reaches the UI through
                // the state-change broadcast.
                this.mFlashlightService.toggle();
            }
            else {
                // A refusal or a cancelled dialog resets the UI to off and shows the same error as
                // a failed activation.
                flashlightStateChanged(false);
                Snackbar.make(getView(), R.string.err_flashlight_activation_error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same receiver is registered once per action, and the single unregisterReceiver call
        // in onPause removes all three registrations.
        this.getContext().registerReceiver(this.flashlightStateChangeReceiver,
                new IntentFilter(
                        FlashlightService.ACTION_FLASHLIGHT_STATE_CHANGED));
        this.getContext().registerReceiver(this.flashlightStateChangeReceiver,
                new IntentFilter(
                        FlashlightService.ACTION_FLASHLIGHT_REQUIRE_PERMISSION));
        this.getContext().registerReceiver(this.flashlightStateChangeReceiver,
                new IntentFilter(
                        FlashlightService.ACTION_FLASHLIGHT_ACTIVATION_ERROR));
    }

    @Override
    public void onPause() {
        // Broadcasts sent while paused are not delivered to this fragment.
        this.getContext().unregisterReceiver(this.flashlightStateChangeReceiver);
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if another activity hosts this fragment.
        mMainActivity = (MainActivity) context;
    }
}
