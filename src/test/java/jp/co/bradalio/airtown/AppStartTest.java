package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;

public class AppStartTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void aSessionStartsWhenTheActivityComesToTheForeground() throws Exception {
        launch();

        JSONObject foreground = awaitEvent("___repro___move_to_foreground");
        assertNotNull(foreground);
        assertNotNull(awaitEvent("___repro___first_launch"));
        assertEquals(Repro.getDeviceID(), foreground.getJSONObject("context").getString("idfv"));
    }
}
