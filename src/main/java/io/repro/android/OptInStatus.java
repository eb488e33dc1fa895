/*
 * Decides whether the end user is opted in to tracking by preferring a choice persisted in
 * SharedPreferences and falling back to a default read from app metadata. Both sources are read
 * lazily on first use and then served from memory, so later changes to the preference file or
 * metadata are not seen. setOptedIn persists the new value and, only on an actual change of
 * effective status, starts a session on opt-in or resets remote config and removes the current
 * session directory on opt-out. The public methods are synchronized on the class, which guards the
 * shared static state.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Manages opt-in/out information.
 */
public final class OptInStatus {

    private static StoredStates sStoredStates = new StoredStates();
    private static DefaultStatus sDefaultStatus = new DefaultStatus();

    // returns the stored status, or the default status if none is stored
    public synchronized static boolean isOptedIn() {
        // A stored value of null means no explicit choice was ever saved, so the metadata default
        // applies.
        if (sStoredStates.isOptedIn() != null) {
            return sStoredStates.isOptedIn();
        } else {
            return sDefaultStatus.isOptedIn();
        }
    }

    /**
     * Configures the end user's opt-in status. Switching to opted-in starts a session;
     * switching to opted-out resets the remote config and deletes the current session directory.
     *
     * @param isOptedIn true if the end user allows your app to track user and
     *                 analyze the event data for troubleshooting or report.
     */
    static synchronized void setOptedIn(boolean isOptedIn) {
        // Read before storing so the old value reflects the stored-or-default status; for example,
        // default true plus setOptedIn(true) changes nothing and runs neither hook.
        boolean isOldOptedIn = isOptedIn();
        boolean isNewOptedIn = isOptedIn;

        // Persisted even when unchanged, so an explicit choice permanently overrides the metadata
        // default.
        sStoredStates.setOptedIn(isNewOptedIn);

        if (isOldOptedIn == false && isNewOptedIn == true) {
            didOptIn();
        } else if (isOldOptedIn == true && isNewOptedIn == false) {
            didOptOut();
        }
    }

    private static void didOptIn() {
        Log.v("OptInStatus: OPTOUT -> OPTIN");
        Log.clear();
        Repro.startSession(Config.getToken());
    }

    private static void didOptOut() {
        Log.v("OptInStatus: OPTIN -> OPTOUT");
        Config.remoteConfigStorage.forceReset(false);
        // The directory is deleted and then cleared, so a repeated opt-out does not try to delete
        // it again.
        if (Session.getCurrentSessionDir() != null) {
            Utils.deleteFile(Session.getCurrentSessionDir());
            Session.setCurrentSessionDir(null);
        }
    }

    static class StoredStates {

        private static final String PREFERENCE_NAME = "io.repro.android.OptInStatus";
        private static final String PREFERENCE_KEY_OPTED_IN = "OptedIn";

        private boolean mSyncedWithSharedPreferences = false;
        private Boolean mOptedIn = null;

        /**
         * Loads once; after that the cached value, which setOptedIn also updates, is returned.
         */
        Boolean isOptedIn() {
            if (!mSyncedWithSharedPreferences) {
                load();
            }
            return mOptedIn;
        }

        void setOptedIn(boolean optedIn) {
            mOptedIn = optedIn;
            save();
        }

        private void load() {
            SharedPreferences preferences =
                    Utils.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

            if (preferences.contains(PREFERENCE_KEY_OPTED_IN)) {
                // The fallback of true is never used, because the key was just checked to exist.
                mOptedIn = preferences.getBoolean(PREFERENCE_KEY_OPTED_IN, true);
            } else {
                mOptedIn = null;
            }

            mSyncedWithSharedPreferences = true;
        }

        private void save() {
            SharedPreferences preferences =
                    Utils.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            // Unboxing is safe here because setOptedIn assigns a non-null value just before
            // calling save.
            editor.putBoolean(PREFERENCE_KEY_OPTED_IN, mOptedIn);
            // apply() writes in the background, and the in-memory value stays authoritative
            // because the synced flag prevents any reload.
            editor.apply();

            mSyncedWithSharedPreferences = true;
        }
    }

    static class DefaultStatus {

        private static final String METADATA_KEY_OPT_IN_DEFAULT = "io.repro.android.EndUserOptInDefault";

        private boolean mSyncedWithMetadata = false;
        private boolean mOptInDefault = false;

        boolean isOptedIn() {
            if (!mSyncedWithMetadata) {
                load();
            }
            return mOptInDefault;
        }

        private void load() {
            Bundle metaData = Utils.getMetaData();
            // A missing or non-boolean metadata entry both yield opted in (true), so tracking is
            // on unless the app sets the entry to false.
            if (metaData != null && metaData.containsKey(METADATA_KEY_OPT_IN_DEFAULT)) {
                Object metaDataValue = metaData.get(METADATA_KEY_OPT_IN_DEFAULT);
                if (metaDataValue instanceof Boolean) {
                    mOptInDefault = (Boolean)metaDataValue;
                } else {
                    Log.e("metadata '" + METADATA_KEY_OPT_IN_DEFAULT + "' must be boolean type.");
                    mOptInDefault = true;
                }
            } else {
                mOptInDefault = true;
            }

            mSyncedWithMetadata = true;
        }

    }
}
