/*
 * Holds the Purchase event's content name, content category and item count, each of which may be
 * left unset, in StandardEventProperties' value map, through typed setters, is...Set checks and
 * casting getters. The standard keys also list content_id, value and currency, which this class
 * has no accessors for. fromJson and the WebView converter read only the three held keys, while
 * getStandardKeys reports all six.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * The properties of the Purchase standard event.
 */
public class PurchaseProperties extends StandardEventProperties {
    private static final String[] PROPERTY_KEYS = {CONTENT_NAME, CONTENT_CATEGORY, NUM_ITEMS};
    /**
     * Wider than PROPERTY_KEYS: all six are the keys getStandardKeys returns and extras may not
     * use.
     */
    private static final String[] STANDARD_KEYS = {CONTENT_ID, VALUE, CURRENCY, CONTENT_NAME, CONTENT_CATEGORY, NUM_ITEMS};

    public PurchaseProperties() {
        super(PROPERTY_KEYS, STANDARD_KEYS);
    }

    /** @param json the properties under their snake_case keys, and "extras"; may be null */
    public static PurchaseProperties fromJson(JSONObject json) {
        return fromJson(new PurchaseProperties(), json);
    }

    @Override
    public PurchaseProperties clone() {
        return (PurchaseProperties) super.clone();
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

    public boolean isNumItemsSet() {
        return isSet(NUM_ITEMS);
    }

    public int getNumItems() {
        // Throws NullPointerException on unboxing when no count was set, so check isNumItemsSet()
        // first.
        return (Integer) get(NUM_ITEMS);
    }

    public void setNumItems(int numItems) {
        set(NUM_ITEMS, numItems);
    }
}
