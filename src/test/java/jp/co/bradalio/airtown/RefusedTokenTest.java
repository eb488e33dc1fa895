/*
 * Starts the server expecting a token other than the app's. The SDK must then request
 * /v1/insights/config and send nothing else within the next three seconds.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class RefusedTokenTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer("another-app-token", new JSONObject());
    }

    @Test
    public void aRefusedTokenStartsNoSession() throws Exception {
        launch();

        assertNotNull(server.await(r -> r.path.equals("/v1/insights/config"), 15000));
        assertNull(server.await(r -> !r.path.equals("/v1/insights/config"), 3000));
    }
}
