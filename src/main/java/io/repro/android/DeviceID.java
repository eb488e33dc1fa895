/*
 * Lazily loads the device ID from private SharedPreferences, replacing a missing or malformed
 * value with a fresh random UUID. It caches the result in a static field so later calls skip
 * storage; Utils.getApplication must already be set.
 */
package io.repro.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device ID ("idfv"): a UUID made at the first launch and kept across launches.
 */
final class DeviceID {
    private static final String PREFERENCE_NAME = "io.repro.android.DeviceID";
    private static final String PREFERENCE_KEY_ID = "id";

    private static String sDeviceID;

    private DeviceID() {
    }

    static synchronized String get() {
        if (sDeviceID != null) {
            return sDeviceID;
        }
        SharedPreferences preferences = Utils.getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(PREFERENCE_KEY_ID, null);
        if (!Utils.isValidUUIDFormat(id)) {
            id = UUID.randomUUID().toString();
            // commit writes synchronously, so the new ID is stored before it is returned and is
            // reused at the next launch.
            preferences.edit().putString(PREFERENCE_KEY_ID, id).commit();
            Log.v("DeviceID: created a new device ID: " + id);
        }
        sDeviceID = id;
        return id;
    }
}
