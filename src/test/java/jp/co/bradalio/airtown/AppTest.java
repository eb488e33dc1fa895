package jp.co.bradalio.airtown;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.reproapi.ReproApiServer;

/**
 * A test of the app as it starts (OnlineApplication, then MainApplication), against the stand-in Repro API server on
 * the port that src/test/assets/repro.config.json names. Each test class runs in a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Must equal the port in src/test/assets/repro.config.json, or the app sends to no server.
     */
    static final int PORT = 18765;
    static ReproApiServer server;

    /** To be called from the test class's @BeforeClass: the server starts before the app. */
    static void startServer(String token, JSONObject data) throws Exception {
        // Sends the SDK's log to standard output.
        ShadowLog.stream = System.out;
        // Static for the test class, and stopped after it; it must run before launch so the app's
        // first requests find it.
        server = new ReproApiServer(PORT, token, data);
    }

    /** The in-app messages, markup and images of src/test/resources/server-data.json. */
    static JSONObject serverData() throws Exception {
        // A missing resource gives a null stream and so a NullPointerException on the read.
        try (java.io.InputStream in = AppTest.class.getResourceAsStream("/server-data.json")) {
            return new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    static void startServer(JSONObject data) throws Exception {
        startServer(MainApplication.REPRO_APP_TOKEN, data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends the app to the background, as the home button does. */
    static void background(ActivityController<MainActivity> activity) {
        // Pause comes before stop, as in a real move to the background.
        activity.pause().stop();
    }

    /** Runs the main looper, its clock in step with the real one, until the condition holds, up to 15 seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return await(condition, 15000);
    }

    static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock 50 ms, then sleeps 50 ms of real time, so both clocks
            // move together; on timeout false comes back and nothing is thrown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static JSONObject awaitEvent(String name) throws Exception {
        return server.awaitEvent(name, 15000);
    }

    /** Waits for the event of that name (a show or a click) that the in-app message sent; null if none came. */
    static JSONObject awaitMessageEvent(String name, String messageId) throws InterruptedException {
        JSONObject[] found = new JSONObject[1];
        // The array carries the match out of the lambda; the first event whose metadata
        // "message_id" equals messageId is kept.
        await(() -> (found[0] = server.events(name).stream()
                .filter(e -> e.optJSONObject("metadata").optString("message_id").equals(messageId))
                .findFirst().orElse(null)) != null);
        return found[0];
    }
}
