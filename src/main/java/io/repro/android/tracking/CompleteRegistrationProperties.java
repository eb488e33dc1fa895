/*
 * Typed accessors for the CompleteRegistration standard event's value, currency, content name and
 * status. All four are stored in StandardEventProperties under its key constants; the class adds
 * no storage of its own.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * The properties of the CompleteRegistration standard event.
 */
public class CompleteRegistrationProperties extends StandardEventProperties {
    /**
     * The same four keys appear in both lists passed to the superclass.
     */
    private static final String[] PROPERTY_KEYS = {VALUE, CURRENCY, CONTENT_NAME, STATUS};
    private static final String[] STANDARD_KEYS = {VALUE, CURRENCY, CONTENT_NAME, STATUS};

    public CompleteRegistrationProperties() {
        super(PROPERTY_KEYS, STANDARD_KEYS);
    }

    /** @param json the properties under their snake_case keys, and "extras"; may be null */
    public static CompleteRegistrationProperties fromJson(JSONObject json) {
        // A new empty instance is passed with the JSON to the inherited fromJson, and its result
        // is returned.
        return fromJson(new CompleteRegistrationProperties(), json);
    }

    @Override
    public CompleteRegistrationProperties clone() {
        // Narrows the inherited clone to this type.
        return (CompleteRegistrationProperties) super.clone();
    }

    public boolean isValueSet() {
        return isSet(VALUE);
    }

    public double getValue() {
        // Unboxing the cast Double throws when the stored value is null or not a Double.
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

    public boolean isContentNameSet() {
        return isSet(CONTENT_NAME);
    }

    public String getContentName() {
        return (String) get(CONTENT_NAME);
    }

    public void setContentName(String contentName) {
        set(CONTENT_NAME, contentName);
    }

    public boolean isStatusSet() {
        return isSet(STATUS);
    }

    public String getStatus() {
        // Same pattern for strings: a non-String value under STATUS throws ClassCastException.
        return (String) get(STATUS);
    }

    public void setStatus(String status) {
        set(STATUS, status);
    }
}
