/*
 * Sets a user ID after the first foreground event, tracks an event, and checks that the chunk
 * carrying that event reports the ID as context.user_annotation, which the server's events()
 * copies onto each event.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;

public class UserIdTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void theUserIdArrivesAsTheUserAnnotation() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Repro.setUserID("airtown-user-42");
        Repro.track("after_user_id");

        JSONObject event = awaitEvent("after_user_id");
        assertNotNull(event);
        assertEquals("airtown-user-42", event.getJSONObject("context").getString("user_annotation"));
    }
}
