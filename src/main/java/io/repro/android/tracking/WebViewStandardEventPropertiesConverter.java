/*
 * Converts the JSON object that a WebView page sends with a standard event into a typed
 * StandardEventProperties subclass, checking types strictly instead of coercing them as fromJson
 * does. Each convertTo... method builds an empty subclass and hands it to convert. convert walks
 * the subclass's held snake_case keys, looks each up under its camelCase form, and stores value as
 * a double, num_items as an integer and every other key as a string. Every path goes through
 * asJson, so input that isn't a JSON object fails with ConvertException before any property is
 * read.
 */
package io.repro.android.tracking;

import io.repro.android.util.JSONUtils;

import org.json.JSONObject;

/**
 * Turns the properties that a WebView page sends with a standard event (camelCase keys, "extras" an object) into the
 * SDK's property objects; a value of the wrong type is refused with a ConvertException.
 */
public class WebViewStandardEventPropertiesConverter {

    /**
     * A checked exception, so callers of every public method must handle a refused payload.
     */
    public static class ConvertException extends Exception {
        ConvertException(String message) {
            super(message);
        }
    }

    private WebViewStandardEventPropertiesConverter() {
    }

    public static StringProperty getStringProperty(Object data, String key) throws ConvertException {
        Object value = asJson(data).opt(key);
        // opt returns null for a missing key, and JSON null is the JSONObject.NULL sentinel; both
        // give an unset property rather than an error.
        if (value == null || value == JSONObject.NULL) {
            return new StringProperty();
        }
        // No coercion: the number 5 under a string key is refused instead of being turned into
        // "5".
        if (!(value instanceof String)) {
            throw new ConvertException("\"" + key + "\" must be a string: " + value);
        }
        return new StringProperty((String) value);
    }

    public static DoubleProperty getDoubleProperty(Object data, String key) throws ConvertException {
        Object value = asJson(data).opt(key);
        if (value == null || value == JSONObject.NULL) {
            return new DoubleProperty();
        }
        // Any Number is accepted, including integers: 3 becomes 3.0.
        if (!(value instanceof Number)) {
            throw new ConvertException("\"" + key + "\" must be a number: " + value);
        }
        return new DoubleProperty(((Number) value).doubleValue());
    }

    public static ViewContentProperties convertToViewContentProperties(Object data) throws ConvertException {
        return convert(new ViewContentProperties(), data);
    }

    public static SearchProperties convertToSearchProperties(Object data) throws ConvertException {
        return convert(new SearchProperties(), data);
    }

    public static AddToCartProperties convertToAddToCartProperties(Object data) throws ConvertException {
        return convert(new AddToCartProperties(), data);
    }

    public static AddToWishlistProperties convertToAddToWishlistProperties(Object data) throws ConvertException {
        return convert(new AddToWishlistProperties(), data);
    }

    public static InitiateCheckoutProperties convertToInitiateCheckoutProperties(Object data) throws ConvertException {
        return convert(new InitiateCheckoutProperties(), data);
    }

    public static AddPaymentInfoProperties convertToAddPaymentInfoProperties(Object data) throws ConvertException {
        return convert(new AddPaymentInfoProperties(), data);
    }

    public static PurchaseProperties convertToPurchaseProperties(Object data) throws ConvertException {
        return convert(new PurchaseProperties(), data);
    }

    public static ShareProperties convertToShareProperties(Object data) throws ConvertException {
        return convert(new ShareProperties(), data);
    }

    public static LeadProperties convertToLeadProperties(Object data) throws ConvertException {
        return convert(new LeadProperties(), data);
    }

    public static CompleteRegistrationProperties convertToCompleteRegistrationProperties(Object data) throws ConvertException {
        return convert(new CompleteRegistrationProperties(), data);
    }

    private static JSONObject asJson(Object data) throws ConvertException {
        // A null payload also fails this check, since instanceof is false for null.
        if (!(data instanceof JSONObject)) {
            throw new ConvertException("the properties must be an object: " + data);
        }
        return (JSONObject) data;
    }

    /**
     * Throws on the first bad value, so the partly filled object is never returned; each caller
     * passes a new instance, so none is left half-filled for reuse.
     */
    private static <T extends StandardEventProperties> T convert(T properties, Object data) throws ConvertException {
        JSONObject json = asJson(data);
        for (String key : properties.mPropertyKeys) {
            String camelKey = toCamelCase(key);
            if (StandardEventProperties.VALUE.equals(key)) {
                // Goes through getDoubleProperty, so a value that isn't a number aborts the whole
                // conversion with ConvertException.
                DoubleProperty value = getDoubleProperty(json, camelKey);
                if (value.isSet()) {
                    properties.set(key, value.getValue());
                }
            } else if (StandardEventProperties.NUM_ITEMS.equals(key)) {
                Object value = json.opt(camelKey);
                if (value != null && value != JSONObject.NULL) {
                    // Only a value parsed as an Integer passes; a value such as 2.0 does not parse
                    // to an Integer and is refused.
                    if (!(value instanceof Integer)) {
                        throw new ConvertException("\"" + camelKey + "\" must be an integer: " + value);
                    }
                    // Stores the Integer itself, which matches the (Integer) cast in the
                    // subclasses' getNumItems.
                    properties.set(key, value);
                }
            } else {
                StringProperty value = getStringProperty(json, camelKey);
                if (value.isSet()) {
                    properties.set(key, value.getValue());
                }
            }
        }
        Object extras = json.opt("extras");
        if (extras != null && extras != JSONObject.NULL) {
            // Unlike fromJson, an extras value that is present but not an object is an error here.
            if (!(extras instanceof JSONObject)) {
                throw new ConvertException("\"extras\" must be an object: " + extras);
            }
            properties.setExtras(JSONUtils.toMap((JSONObject) extras));
        }
        return properties;
    }

    /**
     * Drops each underscore and upper-cases the next character: content_category gives
     * contentCategory and num_items gives numItems; a trailing underscore is simply dropped.
     */
    private static String toCamelCase(String snakeKey) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : snakeKey.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
