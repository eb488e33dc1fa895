package jp.co.bradalio.airtown;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stub.reproapi.ReproApiServer;

/**
 * Runs the app as a user would, outside the normal test run (README): the stand-in Repro API server (with the data
 * file given by -Drun.data, if any), then the app: MainActivity a few seconds in the foreground, then in the
 * background. The SDK's log and what the server received are printed.
 */
public class AppRun extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        // Without -Drun.data the server starts with empty data.
        String dataFile = System.getProperty("run.data", "");
        startServer(dataFile.isEmpty() ? new JSONObject()
                : new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> activity = launch();
        // The condition never holds, so this only runs the main looper for 5 seconds with the app
        // in the foreground.
        await(() -> false, 5000);
        background(activity);
        // Three more seconds let whatever the app sends on going to the background reach the
        // server.
        await(() -> false, 3000);

        System.out.println("\n=== What the Repro API stand-in received ===");
        for (ReproApiServer.Received received : server.received()) {
            String text = received.toString().replace('\n', ' ');
            // Each request is printed on one line, cut at 300 characters.
            System.out.println(text.length() > 300 ? text.substring(0, 300) + " ..." : text);
        }
    }
}
