package io.repro.android.event_chunk_upload;

import io.repro.android.Log;
import io.repro.android.Session;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This handles EventChunkUploader objects for each session.
 * This will return null when it needs to be created.
 */
public class EventChunkUploaderList {

    private static final Map<String, EventChunkUploader> sEventChunkUploads = new HashMap<>();

    private EventChunkUploaderList() {
    }

    /**
     * Gets the EventChunkUploader for specific session id.
     * @param sessionID Session ID to get its EventChunkUploader object.
     * @return EventChunkUploader for sessionID. null if this is new session.
     */
    public synchronized static EventChunkUploader get(String sessionID) {
        return sEventChunkUploads.get(sessionID);
    }

    /**
     * Puts EventChunkUploader to the list.
     * @param sessionID Session ID for the EventChunkUploaderObject.
     * @param eventChunkUploader EventChunkUploader object to put at the list.
     */
    public synchronized static void put(String sessionID, EventChunkUploader eventChunkUploader) {
        sEventChunkUploads.put(sessionID, eventChunkUploader);
    }

    /**
     * Removes the EventChunkUploader for the session id.
     */
    public synchronized static void remove(String sessionID) {
        sEventChunkUploads.remove(sessionID);
    }

    /**
     * Deletes old EventChunkUploader.
     */
    public synchronized static void clearAllOldSessionEventChunkUploader() {

        File currentSessionDirectory = Session.getCurrentSessionDir();
        String currentSessionDirectoryName = null;
        if (currentSessionDirectory != null) {
            currentSessionDirectoryName = currentSessionDirectory.getName();
        }

        Iterator<Map.Entry<String, EventChunkUploader>> iterator = sEventChunkUploads.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, EventChunkUploader> entry = iterator.next();
            String key = entry.getKey();
            if (key != null && key.equals(currentSessionDirectoryName)) {
                // won't delete current session's Uploader
                continue;
            }

            // delete this if it's not current session's Uploader and isn't kept sending.
            EventChunkUploader eventChunkUploader = entry.getValue();
            if (eventChunkUploader != null && eventChunkUploader.getIsKeepUploading()) {
                // won't delete kept sending Uploader
                continue;
            }

            // other Uploaders are old session's uploader OR finished uploading
            Log.v("EventChunkUploaderList: will delete old chunk uploader, name: " + key);
            iterator.remove();
        }
    }
}
