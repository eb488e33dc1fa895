/*
 * Holds one tracked event (name, type, ISO 8601 timestamp string, properties, extras, metadata and
 * tracked count). Instances come only from the nested EventBuilder, which writes straight into a
 * single Event. Its build() fills in the current time and an empty property map when those fields
 * are still null. toJson() then turns the event into a JSON object keyed name, tracked_at,
 * properties, extras and metadata, leaving out sections that are absent or empty.
 */
package io.repro.android.message.trigger;

import io.repro.android.Log;
import io.repro.android.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Event implements EventProtocol {

    private Map<String, Object> properties;
    private Map<String, Object> extras;
    private JSONObject metadata;
    private String timeStamp;
    private String name;
    private EventType type;
    private int trackedCount;

    /**
     * Private so that every instance is made by EventBuilder, which assigns the fields directly.
     */
    private Event() {}

    /**
     * Builds the internal foreground event under a fixed reserved name with the current time;
     * build() gives it an empty property map because none is set.
     */
    public static EventProtocol createInternalAppCameToForegroundEvent() {
        return (new EventBuilder())
                .setName("___repro___app_launch_and_web_session_start")
                .setType(EventType.EventTypeInternalAppCameToForeground)
                .setTimestamp(new Date())
                .build();
    }

    public EventType getEventType() { return type; }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    @Override
    public JSONObject getMetadata() {
        return metadata;
    }

    @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Relies on build() having replaced a null property map with an empty one.
     */
    public String toString() {
        return String.format(Locale.US,
                "Type: '%s', Name: '%s', Timestamp: '%s', Properties: %s",
                type.name(), name, timeStamp, properties.toString());
    }

    /**
     * Gathers fields in a plain map that is wrapped into a JSONObject at the end. name and
     * tracked_at are always placed in the map, while properties, extras and metadata are added
     * only when present.
     */
    public JSONObject toJson() {
        Map<String, Object> dictionaryRepresentation = new HashMap<>();

        dictionaryRepresentation.put("name", name);
        dictionaryRepresentation.put("tracked_at", timeStamp);

        if (properties != null) {
            JSONObject propertiesJSONDict = propertiesMapToJSON(properties);
            // A null result means some property value could not be stored, so the whole properties
            // section is dropped rather than written in part.
            if (propertiesJSONDict != null) {
                dictionaryRepresentation.put("properties", propertiesJSONDict);
            }
        }

        // Extras are left out when null and also when the map is empty.
        if (extras != null && extras.size() > 0) {
            dictionaryRepresentation.put("extras", extras);
        }

        if (metadata != null) {
            dictionaryRepresentation.put("metadata", metadata);
        }

        return new JSONObject(dictionaryRepresentation);
    }

    public int getTrackedCount() {
        return trackedCount;
    }

    /**
     * Converts a map to a JSONObject.
     * This method assumes that the keys of the map are all String.
     * @param propertiesMap The map to convert to a JSONObject.
     * @return The JSONObject representing the properties.
     * null if the given map could not be converted to JSONObject.
     */
    private static JSONObject propertiesMapToJSON(Map<String, Object> propertiesMap) {
        // Null values are replaced with JSONObject.NULL because org.json's put with a null value
        // removes the key instead of keeping it.
        JSONObject propertiesJSON = new JSONObject();
        for (Map.Entry<String, Object> entry : propertiesMap.entrySet()) {
            Object value = entry.getValue();
            try {
                propertiesJSON.put(entry.getKey(), value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                Log.e("Event: Failed to convert Map to JSON object.");
                return null;
            }
        }
        return propertiesJSON;
    }

    public static class EventBuilder {

        /**
         * Every setter mutates this one instance and build() returns it, so setters called after
         * build() change the already returned event.
         */
        private Event mEvent;

        public EventBuilder() {
            mEvent = new Event();
        }

        public EventBuilder setName(String name) {
            mEvent.name = name;
            return this;
        }

        public EventBuilder setType(EventType type) {
            mEvent.type = type;
            return this;
        }

        public EventBuilder setProperties(Map<String, Object> properties) {
            mEvent.properties = properties;
            return this;
        }

        public EventBuilder setMetadata(JSONObject metadata) {
            mEvent.metadata = metadata;
            return this;
        }

        public EventBuilder setExtras(Map<String, Object> extras) {
            mEvent.extras = extras;
            return this;
        }

        /**
         * Stores the formatted string rather than the Date, so getTimeStamp and toJson hand it out
         * unchanged.
         */
        public EventBuilder setTimestamp(Date date) {
            mEvent.timeStamp = Utils.formatDateInISO8601(date);
            return this;
        }

        public EventBuilder setTrackedCount(int trackedCount) {
            mEvent.trackedCount = trackedCount;
            return this;
        }

        public Event build() {
            if (mEvent.timeStamp == null) {
                // Use current time when not set.
                mEvent.timeStamp = Utils.formatDateInISO8601(new Date());
            }
            if (mEvent.properties == null) {
                // Initialize to avoid nullPointerException when accessing.
                mEvent.properties = new HashMap<>();
            }
            // Each call returns the same instance, not a copy.
            return mEvent;
        }
    }
}
