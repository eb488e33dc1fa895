package io.repro.android.remoteconfig;

/**
 * Told how a remote config fetch ended.
 */
public interface RemoteConfigListener {
    enum FetchStatus {
        SUCCESS,
        TIMEOUT_REACHED,
        ALREADY_FETCHED
    }

    void onCompletion(FetchStatus status);
}
