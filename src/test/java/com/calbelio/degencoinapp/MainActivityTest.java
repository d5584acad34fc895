package com.calbelio.degencoinapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Polls by opening and at once closing a TCP connection, up to 100 tries 50 ms apart, so the
     * server gets roughly five seconds to start listening before the test fails.
     */
    private static void waitForServer() throws InterruptedException {
        for (int tries = 0; tries < 100; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8888)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("SolanaServer never listened on 127.0.0.1:8888");
    }

    @Test
    public void startAllowsMixedContentAndServes() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW,
                app.get().getBridge().getWebView().getSettings().getMixedContentMode());
        waitForServer();
        app.destroy();
    }

    @Test
    public void failedStartShowsToastAndKeepsRunning() throws Exception {
        // Binding 8888 first makes the activity's own bind fail; try-with-resources keeps the port
        // held until the assertions are done.
        try (ServerSocket taken = new ServerSocket(8888, 50, InetAddress.getByName("127.0.0.1"))) {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            // The toast may arrive after setup returns, so each round sleeps and then runs the
            // main looper's queued tasks, until a toast shows or 100 rounds pass.
            for (int tries = 0; tries < 100 && ShadowToast.getTextOfLatestToast() == null; tries++) {
                Thread.sleep(50);
                shadowOf(getMainLooper()).idle();
            }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to start server: "));
            assertFalse(app.get().isFinishing());
            app.destroy();
        }
    }

    @Test
    public void destroyStopsServer() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitForServer();
        app.destroy();
        // After destroy nothing listens on 8888, so a new connection is refused at once.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 8888).close());
    }
}
