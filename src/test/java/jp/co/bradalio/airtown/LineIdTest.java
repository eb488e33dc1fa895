/*
 * Checks that linkLineUserId is not sent before setUserID. After setUserID, exactly one
 * "___repro___link_line_id" event must arrive, carrying the second call's LINE user and channel
 * IDs.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;

public class LineIdTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void aLineIdIsLinkedOnlyToAUserWithAnId() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        // No user ID is set yet, so this call must send nothing; the final count of one event
        // shows that it did not.
        Repro.linkLineUserId("line-user-before-id", "channel-1");
        Repro.setUserID("airtown-user-7");
        Repro.linkLineUserId("line-user-1", "channel-1");

        JSONObject linked = awaitEvent("___repro___link_line_id");
        assertNotNull(linked);
        assertEquals("line-user-1", linked.getJSONObject("properties").getString("line_provided_user_id"));
        assertEquals("channel-1", linked.getJSONObject("properties").getString("line_provided_channel_id"));
        assertEquals(1, server.events("___repro___link_line_id").size());
    }
}
