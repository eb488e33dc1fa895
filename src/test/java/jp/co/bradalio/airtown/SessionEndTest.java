/*
 * Checks that a session ended by sending the app to the background, after a thread died of an
 * uncaught exception while the app was in the foreground, produces three things: a background
 * event, an uploaded SDK log containing "Stop session", and an uploaded crash log whose message is
 * the thrown one. Each upload is awaited for up to 15 seconds in the server's recorded requests,
 * which return null if none matched.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stub.reproapi.ReproApiServer;

public class SessionEndTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void theSessionEndsInTheBackgroundAndItsLogAndCrashReportAreUploaded() throws Exception {
        ActivityController<MainActivity> activity = launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("broken in a session");
        });
        crashing.start();
        // join returns only once the thread has died, and a dying thread dispatches its uncaught
        // exception before that, so the crash is recorded before the session is ended.
        crashing.join();

        background(activity);

        assertNotNull(awaitEvent("___repro___move_to_background"));
        ReproApiServer.Received log = server.await(r -> r.path.equals("/v2/internal/sdk/logs"), 15000);
        assertNotNull(log);
        assertTrue(log.body, log.body.contains("Stop session"));
        ReproApiServer.Received crash = server.await(r -> r.path.equals("/v2/internal/sdk/crash-logs"), 15000);
        assertNotNull(crash);
        assertEquals("broken in a session", crash.json().getString("message"));
    }
}
