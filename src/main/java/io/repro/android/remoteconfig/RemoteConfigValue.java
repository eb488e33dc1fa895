package io.repro.android.remoteconfig;

/**
 * One remote config value.
 */
public interface RemoteConfigValue {
    /** @return the value, or null when there is none */
    String asString();
}
