/*
 * Checks opt-out and opt-in during one foreground stay. An event tracked while opted out never
 * arrives, and opting back in starts a second session on the same screen. Sending the app to the
 * background is still reported afterwards.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import io.repro.android.Repro;

public class OptInTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void afterOptingOutNothingIsSentAndOptingBackInOnTheSameScreenStartsASession() throws Exception {
        ActivityController<MainActivity> activity = launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Repro.optIn(false);
        Repro.track("while_opted_out");
        Repro.optIn(true);
        Repro.track("after_opt_in");
        assertNotNull(awaitEvent("after_opt_in"));
        // The second foreground event is the new session that optIn(true) starts without any new
        // launch.
        assertTrue(await(() -> server.events("___repro___move_to_foreground").size() == 2));
        assertNull(server.awaitEvent("while_opted_out", 1));
        background(activity);
        assertNotNull(awaitEvent("___repro___move_to_background"));
    }
}
