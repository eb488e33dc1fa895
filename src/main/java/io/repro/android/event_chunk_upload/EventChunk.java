/*
 * Builds one upload payload from a batch of stored event files. The constructor reads each file as
 * JSON and shifts its tracked_at by the given offset. It also notes whether any event calls for a
 * user profile and whether any is a background event. Files that fail to parse or give no usable
 * time are passed to Utils.deleteFile and left out. getEventChunkJSON then combines the session
 * context, the kept events and, if flagged, a user profile.
 */
package io.repro.android.event_chunk_upload;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Session;
import io.repro.android.Utils;
import io.repro.android.util.EventChunkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventChunk is a class to store events.
 */
class EventChunk {

    /**
     * Events whose presence adds a "user" entry to the chunk; a single match anywhere in the batch
     * is enough.
     */
    private static final Set<String> UPLOAD_EVENTS_WITH_USER_PROFILE = new HashSet<String>() {{
        add("___repro___move_to_foreground");
        add("___repro___set_user_profile");
    }};

    /**
     * Contains the array of event jsons.
     */
    private JSONArray eventsJSON;

    /**
     * Set true when contextual user information should be added to event chunk json.
     */
    private boolean needToUploadUserProfile;

    /**
     * Contains session's context.
     */
    private JSONObject contextJSON;

    /**
     * Package-visible; set in the constructor and never cleared afterwards.
     */
    boolean hasBackgroundEvent;

    /**
     * Constructor.
     * @param eventFiles Array of files that contains event jsons at each file.
     */
    EventChunk(File[] eventFiles, JSONObject contextJSON, long timeOffsetMills) {
        eventsJSON = new JSONArray();
        needToUploadUserProfile = false;
        hasBackgroundEvent = false;
        this.contextJSON = contextJSON;

        // Each file is handled on its own, so a bad file skips only itself. A missing file goes to
        // Assert.assertFailed and is not deleted, unlike a file with bad content.
        for (File file : eventFiles) {
            FileInputStream fisEvent;
            try {
                fisEvent = new FileInputStream(file);
                JSONObject eventJSON = Utils.loadJSON(fisEvent);
                // A null result means the content could not be loaded as JSON, so the file is
                // dropped and skipped.
                if(eventJSON == null) {
                    Log.v("EventChunk: failed to load json from event file.");
                    Utils.deleteFile(file);
                    continue;
                }
                // getString throws JSONException when the key is absent; the catch below then
                // deletes the file.
                String trackedTime = eventJSON.getString("tracked_at");
                // The offset is applied first, then the zone suffix is normalized; a null or empty
                // result rejects the event.
                String fixedTime = EventChunkUtils.getFixedTime(trackedTime, timeOffsetMills);
                fixedTime = EventChunkUtils.fixUTCTimeZoneInDateString(fixedTime);
                if(fixedTime == null || fixedTime.isEmpty()) {
                    Log.v("EventChunk: failed to get fixed time.");
                    Utils.deleteFile(file);
                    continue;
                }
                eventJSON.put("tracked_at", fixedTime);

                String eventName = eventJSON.getString("name");
                // Sticky flag: once one event matches, later events cannot reset it.
                if(!needToUploadUserProfile) {
                    needToUploadUserProfile = UPLOAD_EVENTS_WITH_USER_PROFILE.contains(eventName);
                }

                if(!hasBackgroundEvent) {
                    hasBackgroundEvent = eventName.equals("___repro___move_to_background");
                }

                // Only events that passed every check are added, in the order of eventFiles.
                eventsJSON.put(eventJSON);
            } catch (FileNotFoundException e) {
                Assert.assertFailed("EventFileUtil: Failed to load an event file.", e);
            } catch (JSONException | NullPointerException e) {
                Log.v("EventFileUtil: Failed to get data from json.", e);
                Utils.deleteFile(file);
            }
        }
    }

    /**
     * @return True when the event chunk has at least one event.
     */
    boolean hasEvents() {
        // Zero when eventFiles is empty or every file was rejected.
        return eventsJSON.length() != 0;
    }

    /**
     * @return JSONObject that contains events and context and optionally user.
     */
    JSONObject getEventChunkJSON() {
        try {
            // The anonymous subclass calls put in its initializer, so a JSONException from put is
            // caught below.
            return new JSONObject() {
                {
                    put("context", contextJSON);
                    put("events", eventsJSON);
                    if(needToUploadUserProfile) {
                        // build user profile as of current time
                        put("user", Session.buildUserProfile());
                    }
                }
            };
        } catch (JSONException e) {
            // Returns null after the assertion, so callers must handle a missing payload.
            Assert.assertFailed("Failed to build event chunk json.", e);
            return null;
        }
    }
}
