/*
 * A typed view over StandardEventProperties for value, currency, content category and content ID.
 * Each field has an isSet check, a getter and a setter that go through the base class's isSet, get
 * and set under the shared key constants.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * The properties of the AddPaymentInfo standard event.
 */
public class AddPaymentInfoProperties extends StandardEventProperties {
    /**
     * Both key lists name the same four keys and are handed to the base constructor.
     */
    private static final String[] PROPERTY_KEYS = {VALUE, CURRENCY, CONTENT_CATEGORY, CONTENT_ID};
    private static final String[] STANDARD_KEYS = {VALUE, CURRENCY, CONTENT_CATEGORY, CONTENT_ID};

    public AddPaymentInfoProperties() {
        super(PROPERTY_KEYS, STANDARD_KEYS);
    }

    /** @param json the properties under their snake_case keys, and "extras"; may be null */
    public static AddPaymentInfoProperties fromJson(JSONObject json) {
        // Fills a fresh instance through the base class's fromJson.
        return fromJson(new AddPaymentInfoProperties(), json);
    }

    @Override
    public AddPaymentInfoProperties clone() {
        // The cast gives callers the subclass type without casting themselves.
        return (AddPaymentInfoProperties) super.clone();
    }

    public boolean isValueSet() {
        return isSet(VALUE);
    }

    /**
     * Casts to Double and unboxes, so a null or non-Double stored value throws.
     */
    public double getValue() {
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

    public void setCurrency(String currency) {
        set(CURRENCY, currency);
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
}
