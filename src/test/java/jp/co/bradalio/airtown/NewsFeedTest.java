/*
 * Serves three news-feed entries with IDs 3, 2 and 1, and reads them through the SDK's
 * NewsFeedAPIRequest after a session has started. Requests run on a worker thread through
 * offMainThread. The checks cover filtering by campaign type, the limit, paging from a given ID,
 * marking an entry read on the server, and the refusal of a zero limit.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import io.repro.android.newsfeed.NewsFeedAPIRequest;
import io.repro.android.newsfeed.NewsFeedAPIRequestTask;
import io.repro.android.newsfeed.NewsFeedCampaignType;
import io.repro.android.newsfeed.NewsFeedEntry;

public class NewsFeedTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject("{\"newsfeeds\": ["
                + "{\"id\": 3, \"campaign_type\": \"push_notification\", \"shown\": true, \"read\": false},"
                + "{\"id\": 2, \"campaign_type\": \"in_app_message\", \"shown\": false, \"read\": false},"
                + "{\"id\": 1, \"campaign_type\": \"push_notification\", \"shown\": false, \"read\": false}]}"));
    }

    @Test
    public void theEntriesOfATypeAreListedAndMarkedReadOnTheServer() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));
        NewsFeedAPIRequest request = new NewsFeedAPIRequest(new NewsFeedAPIRequestTask());

        // Only entries 3 and 1 are push notifications, and they come back in descending ID order.
        List<NewsFeedEntry> entries = offMainThread(() -> request.getNewsFeeds(10, null, NewsFeedCampaignType.PushNotification));
        assertEquals(2, entries.size());
        assertEquals(3, entries.get(0).id);
        assertTrue(entries.get(0).shown);
        assertEquals(1, entries.get(1).id);
        // The ID argument pages: after 3 only entry 1 remains, and after 1 none remain.
        assertEquals(1, offMainThread(() -> request.getNewsFeeds(10, 3L, NewsFeedCampaignType.PushNotification)).size());
        assertEquals(0, offMainThread(() -> request.getNewsFeeds(10, 1L, NewsFeedCampaignType.PushNotification)).size());
        // All types with a limit of 2 gives entries 3 and then 2, so the second one has ID 2.
        assertEquals(2, offMainThread(() -> request.getNewsFeeds(2, null, NewsFeedCampaignType.All)).get(1).id);

        entries.get(0).read = true;
        offMainThread(() -> {
            request.updateNewsFeeds(Collections.singletonList(entries.get(0)));
            return null;
        });
        // server.newsfeed(3) reads the server's own copy of the entry, which updateNewsFeeds has
        // changed.
        assertTrue(server.newsfeed(3).getBoolean("read"));

        try {
            // The zero limit throws IllegalArgumentException right on this thread, so it needs no
            // executor.
            request.getNewsFeeds(0, null, NewsFeedCampaignType.PushNotification);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Blocks on a new single-thread executor for the result and rethrows the task's own exception
     * instead of the ExecutionException that wraps it.
     */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        try {
            return Executors.newSingleThreadExecutor().submit(call).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }
}
