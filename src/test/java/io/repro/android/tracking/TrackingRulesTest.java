/*
 * Plain JUnit tests, without the Robolectric runner, of the tracking rules: EventValidator's name
 * and required-property checks, fromJson reading snake_case keys and extras, clone copies that do
 * not share values, and the WebView converter refusing properties of the wrong JSON type with
 * ConvertException.
 */
package io.repro.android.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrackingRulesTest {

    @Test
    public void customEventNames() {
        assertFalse(new EventValidator("", null, null).validateCustomEvent());
        assertFalse(new EventValidator(null, null, null).validateCustomEvent());
        EventValidator reserved = new EventValidator("___repro___x", null, null);
        assertFalse(reserved.validateCustomEvent());
        assertTrue(reserved.getErrorMessage().contains("___repro___"));
        // 191 characters pass and 192 fail, so the limit is inclusive.
        assertTrue(new EventValidator(repeat('a', 191), null, null).validateCustomEvent());
        assertFalse(new EventValidator(repeat('a', 192), null, null).validateCustomEvent());
    }

    @Test
    public void standardEventsNeedTheirRequiredProperties() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("content_id", "room-1");
        // An explicit null value counts as missing, because the validator tests get(name) against
        // null.
        properties.put("currency", null);
        // The reserved prefix does not matter here: validateStandardEvent never looks at the name.
        EventValidator validator = new EventValidator("___repro___purchase", properties, null);
        validator.setRequiredPropertyName("content_id", "currency");
        assertFalse(validator.validateStandardEvent());
        assertTrue(validator.getErrorMessage().contains("currency"));

        properties.put("currency", "JPY");
        // The validator keeps the map it was given, so changing the map lets the same validator
        // pass.
        assertTrue(validator.validateStandardEvent());
        // No required names were set, so even an empty map passes.
        assertTrue(new EventValidator("___repro___share", Collections.emptyMap(), null).validateStandardEvent());
    }

    @Test
    public void fromJsonReadsSnakeCaseKeysAndExtras() throws Exception {
        // fromJson reads snake_case keys such as num_items and content_id, unlike the WebView
        // converter's camelCase.
        InitiateCheckoutProperties p = InitiateCheckoutProperties.fromJson(new JSONObject(
                "{\"value\": 1.5, \"currency\": \"JPY\", \"num_items\": 3, \"content_id\": \"c\", \"extras\": {\"k\": \"v\"}}"));
        assertEquals(1.5, p.getValue(), 0);
        assertEquals(3, p.getNumItems());
        assertEquals("c", p.getContentId());
        // A key absent from the JSON leaves its property unset.
        assertFalse(p.isContentNameSet());
        assertEquals("v", p.getExtras().get("k"));
        assertFalse(SearchProperties.fromJson(null).isValueSet());

        // Changing the copy's currency leaves the original at JPY, so the copy holds its own
        // values.
        InitiateCheckoutProperties copy = p.clone();
        copy.setCurrency("USD");
        assertEquals("JPY", p.getCurrency());
    }

    @Test
    public void webViewPropertiesOfTheWrongTypeAreRefused() throws Exception {
        // The converter reads camelCase keys, contentName and numItems.
        PurchaseProperties p = WebViewStandardEventPropertiesConverter.convertToPurchaseProperties(
                new JSONObject("{\"contentName\": \"room\", \"numItems\": 2, \"extras\": {\"coupon\": \"A\"}}"));
        assertEquals("room", p.getContentName());
        assertEquals(2, p.getNumItems());
        assertEquals("A", p.getExtras().get("coupon"));
        // An absent key gives a DoubleProperty that is not set rather than a default of 0.
        assertFalse(WebViewStandardEventPropertiesConverter.getDoubleProperty(new JSONObject(), "value").isSet());

        // Each one carries a value of the wrong type: a string for value, a number for
        // contentName, a fraction for numItems, and a string for extras.
        expectRefused("{\"value\": \"cheap\"}");
        expectRefused("{\"contentName\": 5}");
        expectRefused("{\"numItems\": 1.5}");
        expectRefused("{\"extras\": \"none\"}");
        try {
            // Input that is not a JSON object at all is refused the same way.
            WebViewStandardEventPropertiesConverter.convertToLeadProperties("not an object");
            fail();
        } catch (WebViewStandardEventPropertiesConverter.ConvertException expected) {
        }
    }

    private static void expectRefused(String json) throws Exception {
        try {
            WebViewStandardEventPropertiesConverter.convertToInitiateCheckoutProperties(new JSONObject(json));
            fail(json);
        } catch (WebViewStandardEventPropertiesConverter.ConvertException expected) {
        }
    }

    private static String repeat(char c, int n) {
        // new char[n] holds n zero characters, each replaced by c: repeat('a', 3) gives "aaa".
        return new String(new char[n]).replace('\0', c);
    }
}
