/*
 * Holds the InitiateCheckout event's six properties, each of which may be left unset, in
 * StandardEventProperties' shared value map. Each setter stores its argument under a snake_case
 * key, the matching is...Set method reports whether that key is present, and each getter casts the
 * stored object back to its type. fromJson and the WebView converter fill the same keys from JSON.
 * Both key arrays name the same six keys, so extras may not use any key this object can hold
 * itself.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * The properties of the InitiateCheckout standard event.
 */
public class InitiateCheckoutProperties extends StandardEventProperties {
    private static final String[] PROPERTY_KEYS = {VALUE, CURRENCY, CONTENT_NAME, CONTENT_CATEGORY, CONTENT_ID, NUM_ITEMS};
    private static final String[] STANDARD_KEYS = {VALUE, CURRENCY, CONTENT_NAME, CONTENT_CATEGORY, CONTENT_ID, NUM_ITEMS};

    public InitiateCheckoutProperties() {
        super(PROPERTY_KEYS, STANDARD_KEYS);
    }

    /** @param json the properties under their snake_case keys, and "extras"; may be null */
    public static InitiateCheckoutProperties fromJson(JSONObject json) {
        return fromJson(new InitiateCheckoutProperties(), json);
    }

    @Override
    public InitiateCheckoutProperties clone() {
        // The cast holds because super.clone() keeps the runtime class of this object.
        return (InitiateCheckoutProperties) super.clone();
    }

    public boolean isValueSet() {
        return isSet(VALUE);
    }

    public double getValue() {
        // Unboxing the stored Double throws NullPointerException when no value was set, so callers
        // check isValueSet() first.
        return (Double) get(VALUE);
    }

    public void setValue(double value) {
        set(VALUE, value);
    }

    public boolean isCurrencySet() {
        return isSet(CURRENCY);
    }

    public String getCurrency() {
        return (String) get(CURRENCY);
    }

    /**
     * Passing null still marks the currency as set, since isSet only checks that the key is
     * present.
     */
    public void setCurrency(String currency) {
        set(CURRENCY, currency);
    }

    public boolean isContentNameSet() {
        return isSet(CONTENT_NAME);
    }

    public String getContentName() {
        return (String) get(CONTENT_NAME);
    }

    public void setContentName(String contentName) {
        set(CONTENT_NAME, contentName);
    }

    public boolean isContentCategorySet() {
        return isSet(CONTENT_CATEGORY);
    }

    public String getContentCategory() {
        return (String) get(CONTENT_CATEGORY);
    }

    public void setContentCategory(String contentCategory) {
        set(CONTENT_CATEGORY, contentCategory);
    }

    public boolean isContentIdSet() {
        return isSet(CONTENT_ID);
    }

    public String getContentId() {
        return (String) get(CONTENT_ID);
    }

    public void setContentId(String contentId) {
        set(CONTENT_ID, contentId);
    }

    public boolean isNumItemsSet() {
        return isSet(NUM_ITEMS);
    }

    public int getNumItems() {
        // Same precondition as getValue: an unset count makes this unboxing throw, so check
        // isNumItemsSet() first.
        return (Integer) get(NUM_ITEMS);
    }

    public void setNumItems(int numItems) {
        set(NUM_ITEMS, numItems);
    }
}
