package io.repro.android.remoteconfig;

import java.util.Map;

/**
 * Remote config: values sent with the server's config, activated per campaign, with local defaults.
 */
public interface RemoteConfig {
    void fetch(long timeout, RemoteConfigListener callback);

    boolean activateFetched();

    void setDefaultsFromMap(Map<String, Object> data);

    boolean setDefaultsFromJsonFile(String path);

    boolean setDefaultsFromJsonString(String json);

    Map<String, RemoteConfigValue> getAllValues();

    RemoteConfigValue get(String key);

    Map<String, RemoteConfigValue> getAllValuesWithPrefix(String prefix);

    RemoteConfigValue getLocalDefaultValue(String key);

    void forceReset();
}
