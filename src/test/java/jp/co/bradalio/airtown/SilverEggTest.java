/*
 * Runs a Silver Egg in-app message end to end. The server data gains an HTML message triggered by
 * view_room, with one silver_egg_v2 panel asking for 3 items, plus its markup and a merchant with
 * one recommended room. Tracking view_room must put that room into the HTML the message's WebView
 * loads and send a recommend request with the product, cookie and item count. A clickCta link
 * carrying the Silver Egg product and cref must then reach the forwarder. The server answers for
 * Silver Egg only when it was started with the reproapi.tls.keystore property and silver_egg data.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;

import java.util.Collections;

import io.repro.android.Repro;
import io.repro.android.message.data.SilverEggIntegration;
import stub.reproapi.ReproApiServer;

/**
 * The stand-in Silver Egg server is the JDK's own TLS server: with Robolectric's Conscrypt installed as the first
 * security provider, the JDK's TLS cannot start, so this test runs with the JDK's providers only.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SilverEggTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        // serverData() is extended rather than replaced, so it must already hold in_app_messages
        // and markups; getJSONArray and getJSONObject throw JSONException if either is missing.
        JSONObject data = serverData();
        data.getJSONArray("in_app_messages").put(new JSONObject("{\"id\": \"108\", \"variant_group_id\": \"g108\","
                + " \"kind\": \"html\", \"trigger\": {\"type\": \"event\", \"condition\": {\"event_name\": \"view_room\"}},"
                + " \"panels\": [{\"service_name\": \"silver_egg_v2\", \"spec_id\": \"sp1\", \"item_num\": 3}]}"));
        data.getJSONObject("markups").put("108", new JSONObject().put("rendered_html",
                "<html><body><script>function getSilverEggRecommendations() { return null; };</script></body></html>"));
        data.put("silver_egg", new JSONObject("{\"merchant_id\": \"airtown\","
                + " \"recommendations\": {\"items\": [{\"id\": \"room-77\", \"title\": \"Deluxe Twin\"}]}}"));
        startServer(data);
    }

    @Test
    public void aSilverEggMessageShowsItsRecommendationAndItsTapGoesThroughTheForwarder() throws Exception {
        // Both are set before launch. The test expects the room_id property of the tracked event
        // (room-12) to be sent as prod, with the cookie as cookie.
        SilverEggIntegration.setCookie("se-cookie");
        SilverEggIntegration.setProdKey("room_id");
        MainActivity activity = InAppDialogTest.launchAndCloseWelcome();

        Repro.track("view_room", Collections.singletonMap("room_id", "room-12"));
        assertTrue(await(() -> InAppLinksTest.htmlClient(activity) != null));
        WebView webView = InAppLinksTest.htmlWebView(activity);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("\"title\":\"Deluxe Twin\""));
        // A 1 ms timeout is enough because await scans the requests already received before it
        // checks the time, and the loaded HTML already holds the recommendation.
        ReproApiServer.Received recommend = server.await(r -> r.path.equals("/pycre5/json/recommend"), 1);
        assertEquals("room-12", recommend.query.get("prod"));
        assertEquals("se-cookie", recommend.query.get("cookie"));
        assertEquals("3", recommend.query.get("num"));

        // The data parameter is URI-encoded JSON. The forwarder query is expected to carry
        // silverEggProd as product_id and silverEggCref as silver_egg_request_id.
        InAppLinksTest.htmlClient(activity).shouldOverrideUrlLoading(webView, "repro://clickCta?data="
                + Uri.encode("{\"silverEggProd\": \"room-77\", \"silverEggCref\": \"cref-1\"}"));
        ReproApiServer.Received forwarded = server.await(r -> r.path.equals("/v1/internal/native/forwarder"), 15000);
        assertNotNull(forwarded);
        assertEquals("room-77", forwarded.query.get("service_params[product_id]"));
        assertEquals("cref-1", forwarded.query.get("service_params[silver_egg_request_id]"));
        assertEquals("silver_egg_v2", forwarded.query.get("service_name"));
    }
}
