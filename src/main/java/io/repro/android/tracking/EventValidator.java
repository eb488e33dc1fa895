package io.repro.android.tracking;

import java.util.Map;

/**
 * Decides whether an event may be tracked; getErrorMessage() says why one was refused.
 */
public class EventValidator {
    private static final String RESERVED_PREFIX = "___repro___";
    private static final int EVENT_NAME_LENGTH_MAX = 191;

    private final String mName;
    private final Map<String, Object> mProperties;
    private String[] mRequiredPropertyNames = new String[0];
    private String mErrorMessage = "";

    /**
     * @param name the event name
     * @param properties the event's properties, or null
     * @param extras the extras of a standard event, or null
     */
    public EventValidator(String name, Map<String, Object> properties, Map<String, Object> extras) {
        mName = name;
        mProperties = properties;
    }

    /** Names the properties that a standard event must have. */
    public void setRequiredPropertyName(String... names) {
        mRequiredPropertyNames = names;
    }

    /** A custom event's name must not be empty, start with "___repro___" or be longer than 191 characters. */
    public boolean validateCustomEvent() {
        if (mName == null || mName.isEmpty()) {
            return refuse("the event name can't be empty");
        }
        if (mName.startsWith(RESERVED_PREFIX)) {
            return refuse("the event name can't start with \"" + RESERVED_PREFIX + "\"");
        }
        if (mName.length() > EVENT_NAME_LENGTH_MAX) {
            return refuse("the event name must be " + EVENT_NAME_LENGTH_MAX + " characters or shorter");
        }
        return true;
    }

    /** A standard event must have each required property, not null. */
    public boolean validateStandardEvent() {
        for (String name : mRequiredPropertyNames) {
            if (mProperties == null || mProperties.get(name) == null) {
                return refuse("the property \"" + name + "\" is required");
            }
        }
        return true;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    private boolean refuse(String reason) {
        mErrorMessage = "Didn't track the event \"" + mName + "\": " + reason + ".";
        return false;
    }
}
