/*
 * Sets a custom string profile, a gender and an invalid email address, then tracks one event and
 * waits for it. It then checks the chunk's user object: plan holds value and type, gender is
 * female, and there is no email key.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import io.repro.android.Repro;
import io.repro.android.user.UserProfileGender;

public class UserProfileTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void profilesArriveInTheChunksUserAndAnInvalidEmailIsRefused() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Repro.setStringUserProfile("plan", "gold");
        Repro.setUserGender(UserProfileGender.FEMALE);
        Repro.setUserEmailAddress("not an address");
        Repro.track("last");

        JSONObject last = awaitEvent("last");
        assertNotNull(last);
        JSONObject user = null;
        // Keeps the user object of the last event whose chunk holds the gender, so chunks without
        // profiles, such as the foreground one, are skipped.
        for (JSONObject event : server.events()) {
            if (event.has("user") && event.getJSONObject("user").has("___repro___gender")) {
                user = event.getJSONObject("user");
            }
        }
        assertNotNull(user);
        assertEquals("gold", user.getJSONObject("plan").getString("value"));
        assertEquals("string", user.getJSONObject("plan").getString("type"));
        assertEquals("female", user.getJSONObject("___repro___gender").getString("value"));
        assertFalse(user.has("___repro___email_address"));
    }
}
