package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import io.repro.android.Repro;

public class WebViewTrackingTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void aTrackedWebViewsReproLinksBecomeEventsAndProfilesAndTheRestReachItsOwnClient() throws Exception {
        MainActivity activity = launch().get();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));
        List<String> ownClientCalls = new ArrayList<>();
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ownClientCalls.add(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ownClientCalls.add("finished " + url);
            }
        });

        Repro.startWebViewTracking(webView);
        // Read after startWebViewTracking, so the calls below go to whichever client tracking
        // installed, which the test expects to pass other URLs on to the app's one.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "repro://trackPurchase?data=" + Uri.encode(
                "{\"contentId\": \"room-9\", \"properties\": {\"value\": 8000, \"currency\": \"JPY\", \"numItems\": 1}}"));
        client.shouldOverrideUrlLoading(webView, "repro://trackPurchase?data=" + Uri.encode(
                "{\"contentId\": \"room-10\", \"properties\": {\"value\": \"cheap\", \"currency\": \"JPY\"}}"));
        client.shouldOverrideUrlLoading(webView, "repro://setUserProfile/custom/int?data=" + Uri.encode(
                "{\"key\": \"stays\", \"value\": 3}"));
        client.shouldOverrideUrlLoading(webView, "https://airtown.example/rooms");
        client.onPageFinished(webView, "https://airtown.example/rooms");

        JSONObject purchase = awaitEvent("___repro___purchase");
        assertNotNull(purchase);
        // The link's camelCase keys contentId and numItems are expected back as the properties
        // content_id and num_items.
        assertEquals("room-9", purchase.getJSONObject("properties").getString("content_id"));
        assertEquals(8000, purchase.getJSONObject("properties").getDouble("value"), 0);
        assertEquals(1, purchase.getJSONObject("properties").getInt("num_items"));
        JSONObject profile = awaitEvent("___repro___set_user_profile");
        assertNotNull(profile);
        // Checked after both awaited events, so a count of exactly one means the room-10 purchase,
        // whose value is "cheap", was not tracked.
        assertEquals(1, server.events("___repro___purchase").size());
        assertTrue(ShadowLog.getLogsForTag("Repro").stream().anyMatch(log ->
                log.msg.startsWith("Didn't track standard event: \"value\" must be a number")));
        assertEquals(List.of("https://airtown.example/rooms", "finished https://airtown.example/rooms"), ownClientCalls);
    }
}
