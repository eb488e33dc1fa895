/*
 * Writes a pending-recovery directory into the app's files directory, with its context, response
 * time and one event file. The directory is written after the first foreground event. The test
 * then backgrounds the activity, brings it back, and waits for the left-over event to be uploaded
 * with the earlier session's id.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class SessionRecoveryTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void aSessionLeftOverByAnEarlierRunIsUploadedAtTheNextStart() throws Exception {
        ActivityController<MainActivity> activity = launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        // what a run that was killed in its session leaves behind
        File leftOver = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "io.repro.android/pending_recovery/20261201090000000");
        leftOver.mkdirs();
        write(new File(leftOver, "context.json"), "{\"session_id\": \"earlier-session\", \"idfv\": \"earlier-device\"}");
        write(new File(leftOver, "responded_at.json"), "{\"responded_at\": 0, \"allow_data_compression\": false}");
        write(new File(leftOver, "event_20261201090001000_001.json"),
                "{\"name\": \"left_over\", \"tracked_at\": \"2026-12-01T09:00:01.000Z\", \"properties\": {}}");

        background(activity);
        assertNotNull(awaitEvent("___repro___move_to_background"));
        // This brings the activity back after background(); it is the next start at which the test
        // expects the left-over directory to be uploaded.
        activity.start().resume();

        JSONObject recovered = awaitEvent("left_over");
        assertNotNull(recovered);
        // The server's events() copies the chunk's context onto each event, so this checks that
        // the chunk was sent with context.json's session id rather than the current one.
        assertEquals("earlier-session", recovered.getJSONObject("context").getString("session_id"));
    }

    /**
     * FileWriter creates or overwrites the file in the platform's default charset, and
     * try-with-resources closes it even if write throws.
     */
    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }
}
