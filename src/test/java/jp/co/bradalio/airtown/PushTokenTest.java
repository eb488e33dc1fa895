package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

import io.repro.android.Repro;

public class PushTokenTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void theFcmTokenReachesRepro() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        Repro.track("after_token");

        JSONObject event = awaitEvent("after_token");
        assertNotNull(event);
        assertEquals("fcm-token-1", event.getJSONObject("context").getString("push_token"));
    }
}
