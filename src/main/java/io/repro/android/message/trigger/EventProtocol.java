package io.repro.android.message.trigger;

import java.util.Map;

import org.json.JSONObject;

public interface EventProtocol {

    enum EventType {
        EventTypeUnknown,

        /**
         * An event that cannot be categorized into the other EventType.
         */
        EventTypeStandard,

        /**
         * An event that the user sets name and property explicitly.
         */
        EventTypeCustom,

        EventTypeInternalFirstLaunch,
        EventTypeInternalAppCameToForeground,
        EventTypeInternalSetUserProfile,
        EventTypeInternalRemoteConfigActivated,
        EventTypeInternalMoveToForeground,
        EventTypeInternalMoveToBackground,
        EventTypeInternalShowInAppMessage,
        EventTypeInternalClickInAppMessageButton,
        EventTypeInternalOpenPushNotification,
        EventTypeInternalLinkLineId,
        EventTypeInternalUnlinkLineId,
    }

    EventType getEventType();

    String getName();

    /**
     * @return The event properties.
     */
    Map<String, Object> getProperties();

    /**
     * @return The event date in ISO8601 format.
     */
    String getTimeStamp();

    /**
     * Metadata for the event, or null when not set.
     */
    JSONObject getMetadata();

    /**
     * Some additional attribute of the event, or null when not set.
     */
    Map<String, Object> getExtras();

    /**
     * Converts the event into the data in JSONObject format.
     */
    JSONObject toJson();

    /**
     * @return The number of times this event has been tracked.
     */
    int getTrackedCount();
}
