/*
 * Stores a standard event's properties in one HashMap keyed by snake_case names, where a key
 * counts as set once present, even with a null value, plus a separate extras map. Subclasses pass
 * two key arrays: the keys they hold, which drive fromJson and the WebView converter, and the
 * event's full key list, which getStandardKeys hands out as a copy. clone copies both maps, so
 * setters on a copy leave the original alone. fromJson fills a new subclass instance, reading
 * value as a double, num_items as an int and each other held key as a string.
 */
package io.repro.android.tracking;

import io.repro.android.util.JSONUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a standard event: the ones a subclass names, each set or not, and extras under other keys.
 */
public abstract class StandardEventProperties implements Cloneable {
    static final String VALUE = "value";
    static final String CURRENCY = "currency";
    static final String CONTENT_ID = "content_id";
    static final String CONTENT_NAME = "content_name";
    static final String CONTENT_CATEGORY = "content_category";
    static final String NUM_ITEMS = "num_items";
    static final String SEARCH_STRING = "search_string";
    static final String SERVICE_NAME = "service_name";
    static final String STATUS = "status";

    /**
     * Package-private so WebViewStandardEventPropertiesConverter can walk it; clones share the
     * same array.
     */
    final String[] mPropertyKeys;
    private final String[] mStandardKeys;
    private HashMap<String, Object> mValues = new HashMap<>();
    private Map<String, Object> mExtras;

    /**
     * @param propertyKeys the keys this object holds
     * @param standardKeys all the keys of the event, which extras may not use
     */
    StandardEventProperties(String[] propertyKeys, String[] standardKeys) {
        mPropertyKeys = propertyKeys;
        mStandardKeys = standardKeys;
    }

    public String[] getStandardKeys() {
        // Returns a copy, so a caller cannot change the subclass's static array.
        return mStandardKeys.clone();
    }

    public Map<String, Object> getExtras() {
        // Returns the map itself, not a copy, so a caller's changes to it show up in this object.
        return mExtras;
    }

    public void setExtras(Map<String, Object> extras) {
        mExtras = extras;
    }

    final boolean isSet(String key) {
        return mValues.containsKey(key);
    }

    final Object get(String key) {
        return mValues.get(key);
    }

    final void set(String key, Object value) {
        mValues.put(key, value);
    }

    @Override
    @SuppressWarnings("unchecked")
    public StandardEventProperties clone() {
        try {
            StandardEventProperties copy = (StandardEventProperties) super.clone();
            // The copy gets its own map, but the stored values are the same objects.
            copy.mValues = (HashMap<String, Object>) mValues.clone();
            // Only the top level of extras is copied; nested maps or lists stay shared with the
            // original.
            copy.mExtras = mExtras == null ? null : new HashMap<>(mExtras);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone() does not throw; this branch only
            // satisfies the checked exception.
            throw new AssertionError(e);
        }
    }

    /** Sets the properties found under their snake_case keys in json (null allowed), and its "extras" object. */
    static <T extends StandardEventProperties> T fromJson(T properties, JSONObject json) {
        if (json == null) {
            return properties;
        }
        for (String key : properties.mPropertyKeys) {
            // A missing key and a JSON null both leave the property unset.
            if (!json.has(key) || json.isNull(key)) {
                continue;
            }
            if (VALUE.equals(key)) {
                // optDouble returns NaN for text that isn't a number, such as "abc", which is then
                // skipped; a numeric string like "12.5" is parsed to 12.5.
                double value = json.optDouble(key);
                if (!Double.isNaN(value)) {
                    properties.set(key, value);
                }
            } else if (NUM_ITEMS.equals(key)) {
                // Integer.MIN_VALUE marks a value that couldn't be read as an int, so a real count
                // of Integer.MIN_VALUE is skipped too; a fractional 3.7 becomes 3.
                int numItems = json.optInt(key, Integer.MIN_VALUE);
                if (numItems != Integer.MIN_VALUE) {
                    properties.set(key, numItems);
                }
            } else {
                // optString turns a value that isn't a string into its text, so the number 5 is
                // stored as "5".
                properties.set(key, json.optString(key));
            }
        }
        // An extras value that isn't a JSON object is ignored here, whereas the WebView converter
        // refuses it.
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            properties.setExtras(JSONUtils.toMap(extras));
        }
        return properties;
    }
}
