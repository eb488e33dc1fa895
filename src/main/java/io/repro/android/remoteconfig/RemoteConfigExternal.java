/*
 * Wraps a RemoteConfigStorage and forwards each call to it. fetch and activateFetched do nothing
 * while the end user is opted out. Lookups are wrapped in RemoteConfigValueSimple. Defaults can
 * come from a map, a JSON string or a JSON file; the file path reads the text and hands it to the
 * string path, so both report parse failures the same way.
 */
package io.repro.android.remoteconfig;

import io.repro.android.Log;
import io.repro.android.OptInStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class that implements {@link RemoteConfig}.
 *
 */
public class RemoteConfigExternal implements RemoteConfig {

    /**
     * Every bit of remote config state lives in this storage object; this class keeps none of its
     * own.
     */
    RemoteConfigStorage mStorage;

    RemoteConfigExternal(RemoteConfigStorage storage) {
        mStorage = storage;
    }

    @Override
    public void fetch(long timeout, RemoteConfigListener callback) {
        // When opted out, the callback is never invoked, so a caller waiting on it gets no
        // completion.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore remote config fetch: end user opted out.");
            return;
        }
        mStorage.fetch(timeout, callback);
    }

    @Override
    public boolean activateFetched() {
        // Reporting false matches the "nothing was activated" result from storage.
        if (!OptInStatus.isOptedIn()) {
            Log.v("Ignore remote config activateFetched: end user opted out.");
            return false;
        }
        return mStorage.activateFetched();
    }

    @Override
    public void setDefaultsFromMap(Map<String, Object> data) {
        // setLocalDefaults replaces any earlier defaults as a whole rather than merging keys.
        mStorage.setLocalDefaults(new JSONObject(data));
    }

    @Override
    public boolean setDefaultsFromJsonFile(String path) {
        try {
            File file = new File(path);
            // A missing file returns false without logging, unlike a read failure.
            if (!file.exists()) {
                return false;
            }

            String line = "";
            BufferedReader reader = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                // readLine drops line terminators, so each line is re-joined with "\n" to keep the
                // text intact.
                sb.append(line).append("\n");
            }
            reader.close();

            // The result comes from the JSON parse, so a readable file with invalid JSON also
            // returns false.
            return setDefaultsFromJsonString(sb.toString());
        } catch (IOException exp) {
            Log.e("Failed to load JSON data from file (" + path + ").");
            return false;
        }
    }

    @Override
    public boolean setDefaultsFromJsonString(String json) {
        try {
            // If parsing throws, setLocalDefaults is never reached and the earlier defaults stay
            // in place.
            mStorage.setLocalDefaults(new JSONObject(json));
        } catch (JSONException exp) {
            Log.e("Failed to load JSON data from string.");
            return false;
        }
        return true;
    }

    @Override
    public Map<String, RemoteConfigValue> getAllValues() {
        // Passing null here becomes the "" prefix, which every key starts with.
        return getAllValuesWithPrefix(null);
    }

    @Override
    public RemoteConfigValue get(String key) {
        // A null key yields a value whose asString is null instead of throwing.
        if (key == null) {
            Log.e("Remote config lookup key can't be null");
            return new RemoteConfigValueSimple(null);
        }

        // Storage checks the activated remote entries first, then falls back to local defaults.
        Object value = mStorage.resolveRequest(key);
        if (value == null) {
            Log.w("Remote config or local defaults both did not contain a value for key: " + key);
        }
        return new RemoteConfigValueSimple(value);
    }

    @Override
    public Map<String, RemoteConfigValue> getAllValuesWithPrefix(String prefix) {
        return mStorage.getAllValuesWithPrefix(prefix == null ? "" : prefix);
    }

    @Override
    public RemoteConfigValue getLocalDefaultValue(String key) {
        if (key == null) {
            Log.e("Remote config lookup key can't be null");
            return new RemoteConfigValueSimple(null);
        }

        // Only local defaults are read here; activated remote values are ignored.
        return new RemoteConfigValueSimple(mStorage.getLocalDefaultValue(key));
    }

    @Override
    public void forceReset() {
        // Passing true clears local defaults as well as the fetched, active and persisted state.
        mStorage.forceReset(true);
    }

}
