/*
 * A runnable Robolectric harness with no assertions: it fails only if something throws. It
 * launches whichever activity the manifest names as launcher and clicks the ids from -Dclick in
 * order, with settle letting background and looper work finish after each step. It then prints the
 * tree of shown views and draws the decor view into target/start.png.
 */
package com.next.cyberlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the phone would: the launcher activity from the manifest, through
 * CyberlightApplication, on a 1080x1920 screen. Clicks the views named in -Dclick (ids, comma
 * separated), prints the views that are shown and saves a screenshot to target/start.png.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dclick=settingsImageButton]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The phone's media player knows every sound: each lasts 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The launch intent is passed so the activity gets the same intent the launcher would
        // send.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        // With no -Dclick the split gives one empty string, which is skipped; "a,,b" likewise
        // skips the empty middle entry.
        for (String id : System.getProperty("click", "").split(",")) {
            if (!id.isEmpty()) {
                System.out.println("click " + id);
                // getIdentifier gives 0 for an unknown name, so a mistyped id finds no view and
                // the run fails here.
                activity.findViewById(activity.getResources().getIdentifier(id, "id", context.getPackageName())).performClick();
                settle();
            }
        }
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + bitmap.getWidth() + "x" + bitmap.getHeight() + ": target/start.png");
    }

    /** Lets downloads and animations finish, as time passes on the phone. */
    private static void settle() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown waits for any queued
        // download.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        // The looper is advanced 1500 ms for animations, then a real 500 ms sleep lets other
        // threads finish, and a second idle delivers what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void print(View view, String indent) {
        // A hidden view returns early, so none of its children are printed.
        if (!view.isShown()) {
            return;
        }
        // Resource ids above 0x7f000000 belong to the app's own package; framework ids and NO_ID
        // (-1) fall below.
        boolean appId = view.getId() > 0x7f000000;
        if (appId || view instanceof TextView) {
            String name = appId ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + name + text
                    + " at " + (int) view.getX() + "," + (int) view.getY() + " " + view.getWidth() + "x" + view.getHeight());
            // Only printed views add indentation, so the children of an unnamed container print at
            // that container's level.
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
