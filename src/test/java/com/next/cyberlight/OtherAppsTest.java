/*
 * Robolectric tests of the other-apps panel, fed by a local HTTPS server. Each test writes the
 * JSON list into a temp folder that VendorServer serves on port 443, then starts MainActivity.
 * awaitLoad waits for the download before the test reads the rows in otherAppsLinearLayout. Setup
 * starts the download, and opening an empty panel starts it again.
 */
package com.next.cyberlight;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OtherAppsTest {
    private Path folder;
    private HttpsServer server;

    @Before
    public void startVendorServer() throws Exception {
        folder = Files.createTempDirectory("vendor");
        // The server must be running before any activity is set up, because setup starts the
        // download; the keystore is read from target.
        server = VendorServer.start(folder, Paths.get("target/vendor-stub.p12"), 443);
    }

    @After
    public void stopVendorServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void serveList(String list) throws Exception {
        Files.write(folder.resolve("mobile-application-list.json"), list.getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for the list download (a serial AsyncTask) and runs its onPostExecute. */
    private static void awaitLoad() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one after another, so this countdown runs only after the
        // download queued before it has finished; the idle then runs the result the download
        // posted to the main thread.
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        latch.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listBecomesRowsWithoutTheAppsOwnEntry() throws Exception {
        // Three entries give two rows: the entry whose id is the app's own package is dropped, and
        // the order is kept.
        serveList("[{\"id\":\"com.next.torch\",\"name\":\"Torch\",\"link\":\"https://vendor.example/torch\",\"logo\":\"https://vendor.example/torch.png\"},"
                + "{\"id\":\"com.next.cyberlight\",\"name\":\"Cyberlight\",\"link\":\"https://vendor.example/cyberlight\",\"logo\":\"\"},"
                + "{\"id\":\"com.next.compass\",\"name\":\"Compass\",\"link\":\"https://vendor.example/compass\",\"logo\":\"https://vendor.example/compass.png\"}]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoad();
        activity.findViewById(R.id.otherAppsTextView).performClick();

        LinearLayout rows = activity.findViewById(R.id.otherAppsLinearLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("Torch", ((TextView) rows.getChildAt(0).findViewById(R.id.textView)).getText().toString());
        assertEquals("Compass", ((TextView) rows.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        // Clicking a row opens that entry's link.
        rows.getChildAt(1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://vendor.example/compass", intent.getDataString());
    }

    @Test
    public void aListArrivingAfterTheAppClosedIsDropped() throws Exception {
        serveList("[{\"id\":\"com.next.torch\",\"name\":\"Torch\",\"link\":\"https://vendor.example/torch\",\"logo\":\"https://vendor.example/torch.png\"}]");
        // The download waits behind this gate until the app has closed.
        Semaphore gate = new Semaphore(0);
        // The gate task occupies the serial executor, so the download queued by setup waits behind
        // it until after destroy.
        AsyncTask.SERIAL_EXECUTOR.execute(gate::acquireUninterruptibly);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        gate.release();
        // No assertion: the test passes if delivering the list to the destroyed activity throws
        // nothing.
        awaitLoad();
    }

    @Test
    public void errorStatusOrAListThatIsNotJsonLeavesThePanelEmpty() throws Exception {
        // No list file is written yet, so the server answers 404.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLoad();
        LinearLayout rows = activity.findViewById(R.id.otherAppsLinearLayout);
        assertEquals(0, rows.getChildCount());

        // Opening the empty panel loads the list again.
        serveList("<html>not a list</html>");
        activity.findViewById(R.id.otherAppsTextView).performClick();
        awaitLoad();
        assertEquals(0, rows.getChildCount());
    }
}
