/*
 * Tracks custom and purchase events once a session has started, then reads what ReproApiServer
 * received. It expects the custom event with its properties and nothing for a name with the
 * reserved "___repro___" prefix. It also expects one purchase with its content fields and extras,
 * and no second purchase for the call without a currency.
 */
package jp.co.bradalio.airtown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import io.repro.android.Repro;
import io.repro.android.tracking.PurchaseProperties;

public class EventTrackingTest extends AppTest {

    @BeforeClass
    public static void start() throws Exception {
        startServer(new JSONObject());
    }

    @Test
    public void customAndStandardEventsArriveAndInvalidOnesAreRefused() throws Exception {
        launch();
        assertNotNull(awaitEvent("___repro___move_to_foreground"));

        Map<String, Object> properties = new HashMap<>();
        properties.put("room", "A-101");
        properties.put("nights", 2);
        Repro.track("booked_room", properties);
        // A custom name using the SDK's own "___repro___" prefix; the test expects it never to
        // reach the server.
        Repro.track("___repro___booked_room");

        PurchaseProperties purchase = new PurchaseProperties();
        purchase.setContentName("Twin room");
        purchase.setNumItems(2);
        Map<String, Object> extras = new HashMap<>();
        extras.put("value", 1);
        extras.put("coupon", "WINTER");
        purchase.setExtras(extras);
        Repro.trackPurchase("room-101", 24000, "JPY", purchase);
        // Null currency and properties: the final count of exactly one purchase event means this
        // call sends nothing.
        Repro.trackPurchase("room-102", 12000, null, null);
        Repro.track("last");

        // "last" is tracked after every other call, so the checks below wait only 1 ms each and
        // read what has already arrived by the time "last" did.
        assertNotNull(awaitEvent("last"));
        JSONObject booked = server.awaitEvent("booked_room", 1);
        assertEquals("A-101", booked.getJSONObject("properties").getString("room"));
        assertEquals(2, booked.getJSONObject("properties").getInt("nights"));
        assertNull(server.awaitEvent("___repro___booked_room", 1));

        JSONObject purchased = server.awaitEvent("___repro___purchase", 1);
        JSONObject purchasedProperties = purchased.getJSONObject("properties");
        assertEquals("room-101", purchasedProperties.getString("content_id"));
        assertEquals(24000, purchasedProperties.getDouble("value"), 0);
        assertEquals("JPY", purchasedProperties.getString("currency"));
        assertEquals("Twin room", purchasedProperties.getString("content_name"));
        assertEquals(2, purchasedProperties.getInt("num_items"));
        assertEquals("WINTER", purchased.getJSONObject("extras").getString("coupon"));
        // The extra named "value", the same as the purchase's own value field, is expected to be
        // left out of extras, while "coupon" is kept.
        assertFalse(purchased.getJSONObject("extras").has("value"));
        assertEquals(1, server.events("___repro___purchase").size());
    }
}
