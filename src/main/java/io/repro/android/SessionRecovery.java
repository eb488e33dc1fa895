/*
 * Turns session directories left by earlier runs into event chunk files for upload. recover lists
 * the recovery directories and hands each one to a SessionRecoveryTask on a two-thread pool. Each
 * task skips the live session directory and stops and waits out any uploader still registered
 * under the directory's name. It then reads context.json, responded_at.json and the event_ files,
 * corrects each event's tracked_at using responded_at, and writes one chunk into the pending
 * upload directory. The directory is deleted once a chunk is written or when its data is unusable,
 * and kept when the write fails.
 */
package io.repro.android;

import androidx.annotation.Nullable;

import io.repro.android.event_chunk_upload.EventChunkUploader;
import io.repro.android.event_chunk_upload.EventChunkUploaderList;
import io.repro.android.util.EventChunkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task recovery sessions and save events chunks for uploading.
 */
class SessionRecovery {

    /**
     * With two threads, at most two directories are recovered at the same time.
     */
    private static ExecutorService sExecutor =
            Utils.newFixedThreadExecutor(2, "io.repro.android.SessionRecovery");

    private SessionRecovery() {}

    /**
     * Only lists and submits; the file work happens on sExecutor, so this returns before any
     * directory is recovered. Without a pending upload directory, nothing is submitted.
     */
    static void recover () {
        final File[] sessionRecoveryDirs = Utils.getSessionRecoveryDirs();
        if (sessionRecoveryDirs == null || sessionRecoveryDirs.length == 0) {
            Log.v("SessionRecovery: Recovery Session Directory doesn't exist.");
            return;
        }

        if (Utils.getPendingUploadDir() == null) {
            Assert.assertFailed("pending Upload Directory doesn't exist for unknown reason.");
            return;
        }

        for (File dir : sessionRecoveryDirs) {
            sExecutor.execute(new SessionRecoveryTask(dir));
        }
    }

    /**
     * Each task handles one directory and reads the live session directory and the uploader list
     * when it runs, not when it is submitted.
     */
    private static class SessionRecoveryTask implements Runnable {

        private final File mSessionDir;

        SessionRecoveryTask(File sessionDir) {
            this.mSessionDir = sessionDir;
        }

        @Override
        public void run() {
            final File currentSessionDir = Session.getCurrentSessionDir();
            // File equality compares paths; the live session's directory is left to its own
            // uploader.
            if (mSessionDir.equals(currentSessionDir)) {
                Log.v("SessionRecovery: current session directory was found.");
                return;
            }

            final String sessionID = mSessionDir.getName();
            final EventChunkUploader eventChunkUploader = EventChunkUploaderList.get(sessionID);

            // An uploader still running for this directory is told to stop. The thread then sleeps
            // one upload interval plus the timeout, so an upload in flight can end before the
            // files are read.
            if (eventChunkUploader != null && eventChunkUploader.getIsKeepUploading()) {
                Log.v("SessionRecovery: start for waiting for EventChunkUploader's upload end.");
                eventChunkUploader.setIsKeepUploading(false);
                try {
                    // Wait for EventChunkUploader to finish uploading.
                    Thread.sleep(eventChunkUploader.mDataUploadIntervalMills + EventChunkUploader.TIMEOUT_MILLS);
                } catch (InterruptedException e) {
                    Log.v("SessionRecovery: thread was interrupted while waiting for EventChunkUploader's upload end.", e);
                    // An interrupted task returns without deleting, so the directory stays for a
                    // later pass.
                    return;
                }
                Log.v("SessionRecovery: finished waiting for EventChunkUploader's upload.");
                EventChunkUploaderList.remove(sessionID);
            }

            // The directory may be gone by the time the wait ends.
            if (!mSessionDir.exists()){
                Log.v("SessionRecovery: session dir does not exist.");
                return;
            }

            final JSONObject context = buildContextJson();
            if (context == null) {
                Log.v("SessionRecovery: context json is null unexpectedly.");
                // Without a readable context the session cannot be turned into a chunk, so its
                // files are deleted rather than retried.
                Utils.deleteFile(mSessionDir);

                return;
            }

            final RecoveryMetadata metadata = this.buildRespondedAt();
            if (metadata == null) {
                Utils.deleteFile(mSessionDir);

                return;
            }

            final JSONArray eventJsonArray = buildEventJsonArray(metadata.respondedAt);
            // An empty array means every event file was skipped, so the directory holds nothing
            // worth uploading.
            if (eventJsonArray == null || eventJsonArray.length() == 0) {

                Utils.deleteFile(mSessionDir);

                return;
            }

            if (!writeEventChunkToPendingUpload(context, eventJsonArray, metadata.shouldCompressRecoveredChunk)) {
                // the session is kept to be recovered again at the next start
                return;
            }
            Utils.deleteFile(mSessionDir);
        }

        /**
         * To get context json data from a session recovery directory to generate a event chunk
         */
        @Nullable
        private JSONObject buildContextJson () {
            // An exact-name filter matches at most one entry in one directory, so the length check
            // rejects a missing file or a failed listing.
            final File[] files = mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("context.json");
                }
            });

            if (files == null || files.length != 1) {
                Log.v("SessionRecovery: context.json file doesn't exists, or multiply created");
                return null;
            }

            try {
                return Utils.loadJSON(new FileInputStream(files[0]));
            } catch (FileNotFoundException e) {
                Log.v("SessionRecovery: failed to load json from context.json file.");
                return null;
            }
        }

        /**
         * To calculate the fixed time/date for each event by using responded_at.json,
         */
        @Nullable
        private RecoveryMetadata buildRespondedAt() {
            final File[] files = mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("responded_at.json");
                }
            });

            if (files == null || files.length != 1) {
                Log.v("SessionRecovery: responded_at.json file doesn't exists, or multiply created");
                return null;
            }

            try {
                JSONObject respondedAtJson = Utils.loadJSON(new FileInputStream(files[0]));
                if (respondedAtJson == null) {
                    Log.v("SessionRecovery: failed to load responded_at file.");
                    return null;
                }
                final RecoveryMetadata metadata = new RecoveryMetadata();
                // getLong throws JSONException when responded_at is missing or cannot be read as a
                // long, and the catch below then returns null. allow_data_compression defaults to
                // false when it is absent.
                metadata.respondedAt = respondedAtJson.getLong("responded_at");
                metadata.shouldCompressRecoveredChunk = respondedAtJson.optBoolean("allow_data_compression", false);

                return metadata;
            } catch (FileNotFoundException e) {
                Log.v("SessionRecovery: failed to locate responded_at file.", e);
                return null;
            } catch (JSONException e) {
                Log.v("SessionRecovery: failed to get responded_at value.", e);
                return null;
            }
        }

        @Nullable
        private JSONArray buildEventJsonArray(final long respondedAt) {
            // listFiles guarantees no order, so events go into the chunk in listing order, not
            // sorted by time.
            final File[] files = mSessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("event_");
                }
            });

            if (files == null || files.length < 1) {
                Log.v("SessionRecovery: event json file doesn't exits.");
                return null;
            }

            final JSONArray eventJsonArray = new JSONArray();

            // A file that fails to load, or lacks a usable tracked_at, is skipped; the remaining
            // files still go in.
            for (File file : files) {
                JSONObject jsonObject;
                try {
                    jsonObject = Utils.loadJSON(new FileInputStream(file));
                    if (jsonObject == null) {
                        Log.v("SessionRecovery: failed to load json.");
                        continue;
                    }

                    // optString returns an empty string for a missing key, which the next check
                    // treats as absent.
                    final String trackedAt = jsonObject.optString("tracked_at");

                    if (trackedAt.isEmpty()) {
                        Assert.assertFailed("failed to get tracked_at from event json.");
                        continue;
                    }

                    // The corrected time is derived from the recorded tracked_at and the stored
                    // responded_at value, then its time zone text is normalised.
                    final String fixedTrackedAt = EventChunkUtils.fixUTCTimeZoneInDateString(EventChunkUtils.getFixedTime(trackedAt, respondedAt));

                    if (fixedTrackedAt == null || fixedTrackedAt.isEmpty())  {
                        Log.v("SessionRecovery: failed to load json.");
                        continue;
                    }
                    jsonObject.put("tracked_at", fixedTrackedAt);

                } catch (FileNotFoundException e) {
                    Log.v("SessionRecovery: failed to load json from file.", e);
                    continue;
                } catch (JSONException e) {
                    Log.v("SessionRecovery: failed to load tracked_at.", e);
                    continue;
                }

                eventJsonArray.put(jsonObject);
            }

            return eventJsonArray;
        }

        /**
         * To save an event chunk to pending upload directory
         * @param context A context json object for the session
         * @param eventJsonArray A json array containing all the recorded events for the
         *                       session
         * @return true if the event chunk was saved
         */
        private boolean writeEventChunkToPendingUpload(final JSONObject context, final JSONArray eventJsonArray, final boolean shouldCompressRecoveredChunk) {
            try {
                // One object holds the session context under context and the event array under
                // events.
                final JSONObject eventChunkJson = new JSONObject() {{
                    put("context", context);
                    put("events", eventJsonArray);
                }};

                if (shouldCompressRecoveredChunk) {
                    // The file name includes the directory name, so each recovered session gets
                    // its own chunk. With compression allowed, the JSON text is deflated into a
                    // .json.deflate file; otherwise it is saved as plain .json.
                    final File recoveredEventChunkFile = new File(Utils.getPendingUploadDir(),
                            "event_chunk_" + mSessionDir.getName() + ".json.deflate");
                    if (!Compressor.deflate(eventChunkJson.toString(), recoveredEventChunkFile)) {
                        return false;
                    }
                } else {
                    final File recoveredEventChunkFile = new File(Utils.getPendingUploadDir(),
                            "event_chunk_" + mSessionDir.getName() + ".json");

                    Utils.saveJsonToFile(eventChunkJson, recoveredEventChunkFile, true);
                }

            } catch (JSONException e) {
                Log.v("SessionRecovery: failed to write event chunk to json", e);
                return false;
            } catch (IOException e) {
                Log.v("SessionRecovery: failed to write event chunk to file", e);
                return false;
            }
            Log.v("SessionRecovery: succeeded to save event chunk to file.");
            return true;
        }

        private static class RecoveryMetadata {
            /**
             * Set from getLong before the object is returned, so unboxing it for
             * buildEventJsonArray never meets null.
             */
            public Long respondedAt;
            public boolean shouldCompressRecoveredChunk = false;
        }
    }
}
