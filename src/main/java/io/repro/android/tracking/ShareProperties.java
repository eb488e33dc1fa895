/*
 * Holds the Share event's content category, content name, content ID and service name, all strings
 * and each of which may be left unset, in StandardEventProperties' value map. Setters store under
 * snake_case keys, the is...Set methods test only whether a key is present, and getters cast back
 * to String, returning null when unset. The WebView converter reads the service name from the
 * camelCase key serviceName.
 */
package io.repro.android.tracking;

import org.json.JSONObject;

/**
 * The properties of the Share standard event.
 */
public class ShareProperties extends StandardEventProperties {
    /**
     * The order here is the order in which fromJson and the converter read the properties.
     */
    private static final String[] PROPERTY_KEYS = {CONTENT_CATEGORY, CONTENT_NAME, CONTENT_ID, SERVICE_NAME};
    private static final String[] STANDARD_KEYS = {CONTENT_CATEGORY, CONTENT_NAME, CONTENT_ID, SERVICE_NAME};

    public ShareProperties() {
        super(PROPERTY_KEYS, STANDARD_KEYS);
    }

    /** @param json the properties under their snake_case keys, and "extras"; may be null */
    public static ShareProperties fromJson(JSONObject json) {
        return fromJson(new ShareProperties(), json);
    }

    @Override
    public ShareProperties clone() {
        return (ShareProperties) super.clone();
    }

    public boolean isContentCategorySet() {
        return isSet(CONTENT_CATEGORY);
    }

    public String getContentCategory() {
        return (String) get(CONTENT_CATEGORY);
    }

    /**
     * A null argument still counts as set, because isSet tests for the key, not its value.
     */
    public void setContentCategory(String contentCategory) {
        set(CONTENT_CATEGORY, contentCategory);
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

    public boolean isContentIdSet() {
        return isSet(CONTENT_ID);
    }

    public String getContentId() {
        return (String) get(CONTENT_ID);
    }

    public void setContentId(String contentId) {
        set(CONTENT_ID, contentId);
    }

    public boolean isServiceNameSet() {
        return isSet(SERVICE_NAME);
    }

    public String getServiceName() {
        return (String) get(SERVICE_NAME);
    }

    public void setServiceName(String serviceName) {
        set(SERVICE_NAME, serviceName);
    }
}
