/*
 * Checks that the Repro SDK sends nothing while only a messaging service has started the app. It
 * then checks that launching MainActivity starts a session whose foreground event carries the
 * device ID and the push token received before any activity existed.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.repro.android.Repro;

public class AppStartTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void aSessionStartsWhenTheActivityComesToTheForegroundNotWhenAServiceStartsTheApp() throws Exception {
        // Hands the SDK a token before any session exists; the foreground event later must still
        // carry it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        await(() -> false, 3000);
        assertTrue(server.received().isEmpty());

        launch();

        JSONObject foreground = awaitEvent("___repro___move_to_foreground");
        assertNotNull(foreground);
        assertNotNull(awaitEvent("___repro___first_launch"));
        assertEquals(Repro.getDeviceID(), foreground.getJSONObject("context").getString("idfv"));
        assertEquals("fcm-token-1", foreground.getJSONObject("context").getString("push_token"));
    }
}
