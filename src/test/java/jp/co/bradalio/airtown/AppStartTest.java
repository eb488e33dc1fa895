package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import io.repro.android.Repro;
import stub.reproapi.ReproApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static ReproApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        ShadowLog.stream = System.out;
        server = new ReproApiServer(18765, MainApplication.REPRO_APP_TOKEN, new JSONObject());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aSessionStartsWhenTheActivityComesToTheForeground() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        JSONObject foreground = server.awaitEvent("___repro___move_to_foreground", 15000);
        assertNotNull(foreground);
        assertNotNull(server.awaitEvent("___repro___first_launch", 5000));
        assertEquals(Repro.getDeviceID(), foreground.getJSONObject("context").getString("idfv"));
    }
}
