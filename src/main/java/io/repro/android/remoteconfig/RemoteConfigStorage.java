/*
 * Holds remote config in three layers: fetched (received but not yet applied), active (used for
 * lookups and persisted to SharedPreferences) and local defaults (in memory only).
 * handleReceivedRemoteConfig stores a backend payload as fetched. If a fetch callback is waiting,
 * it notifies that callback on the main thread. If not, it activates the payload at once. fetch
 * registers a callback and either answers immediately with ALREADY_FETCHED or arms a one-shot
 * timer whose run() reports TIMEOUT_REACHED. The callback is cleared on its first notification, so
 * it hears only one status.
 */
package io.repro.android.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.repro.android.Log;
import io.repro.android.Tracker;
import io.repro.android.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class that manages storage for fetching/activation logic of RemoteConfig
 *
 */
public final class RemoteConfigStorage implements Runnable {

    /**
     * Preference keys under which the activated entries and campaigns are stored as JSON text.
     */
    public static final String USER_PREF_REMOTE_CONFIG_ENTRIES = "RemoteConfigEntries";
    public static final String USER_PREF_REMOTE_CONFIG_CAMPAIGNS = "RemoteConfigCampaigns";

    /**
     * Single-thread scheduler whose only task is this object's run(), the fetch timeout.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Pending timeout; cancelled and cleared by fetch, forceReset and resetFetchCycle.
     */
    private ScheduledFuture<?> timer;

    // Active remote config entries and campaigns are the ones returned by activateFetched and are
    // used to dictate the behaviour of the public facing interface.
    private JSONObject fetchedRemoteConfig;
    /**
     * Set together in handleReceivedRemoteConfig and cleared together by activateFetched, so both
     * are null or both are set.
     */
    private JSONArray fetchedCampaigns;

    /**
     * Restored from preferences at construction; null if nothing is stored or parsing fails.
     */
    private JSONObject activeRemoteConfig;
    private JSONArray activeCampaigns;
    /**
     * Never persisted, so defaults must be set again in each process.
     */
    private JSONObject localDefaultRemoteConfig;
    /**
     * Becomes true when a payload arrives and makes later fetch calls report ALREADY_FETCHED until
     * resetFetchCycle or forceReset.
     */
    private boolean alreadyFetchedThisSession = false;
    /**
     * At most one waiting callback; each fetch call replaces it.
     */
    private RemoteConfigListener fetchCallback;

    public RemoteConfigExternal externalInterface;

    public RemoteConfigStorage() {
        this.externalInterface = new RemoteConfigExternal(this);
        // Loading from disk lets values activated in an earlier run answer lookups before any new
        // fetch.
        activeRemoteConfig = loadRemoteConfigFromDisk();
        activeCampaigns = loadCampaignDataFromDisk();
    }

    /**
     * Resets the stored remote config state, optionally including the local defaults.
     */
    public synchronized void forceReset(Boolean resetLocalDefaults) {
        // clear() removes every key in this preferences file, so persisted active config is wiped
        // even when local defaults are kept.
        getPreferences().edit().clear().apply();

        // When false, local defaults survive, and lookups fall back to them after the reset.
        if (resetLocalDefaults) {
            localDefaultRemoteConfig = null;
        }
        fetchedCampaigns = null;
        fetchedRemoteConfig = null;
        activeRemoteConfig = null;
        activeCampaigns = null;
        fetchCallback = null;
        // The next fetch then waits for a new payload instead of reporting ALREADY_FETCHED.
        alreadyFetchedThisSession = false;

        if(timer != null) {
            // cancel(false) does not interrupt a timeout task that is already running.
            timer.cancel(false);
            timer = null;
        }
    }

    private SharedPreferences getPreferences() {
        return Utils.getApplication().getSharedPreferences("io.repro.remoteconfig", Context.MODE_PRIVATE);
    }

    private JSONObject loadRemoteConfigFromDisk() {
        String jsonString = getPreferences().getString(USER_PREF_REMOTE_CONFIG_ENTRIES, null);
        // Any exception while parsing, such as from malformed text, yields null instead of failing
        // construction.
        try {
            return new JSONObject(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    private JSONArray loadCampaignDataFromDisk() {
        String jsonString = getPreferences().getString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, null);
        try {
            return new JSONArray(jsonString);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void setLocalDefaults(JSONObject defaults) {
        localDefaultRemoteConfig = defaults;
    }

    public synchronized Object getLocalDefaultValue(String key) {
        // opt returns null for an absent key.
        return localDefaultRemoteConfig != null ? localDefaultRemoteConfig.opt(key) : null;
    }

    public synchronized Object resolveRequest(String key) {
        // Client decides which result to use by interleaving calls to fetch and activateFetched.
        // Before any activation took place we only return local defaults.
        Object res = null;
        // Example: active {"a":"1"} and defaults {"a":"0","b":"2"} give "1" for "a" and, by
        // fallback, "2" for "b".
        if (activeRemoteConfig != null) {
            res = activeRemoteConfig.opt(key);
        }

        if (res == null) {
            res = getLocalDefaultValue(key);
        }
        return res;
    }

    /**
     * Parsing and logging run without the lock; it is taken only to change shared state.
     */
    public void handleReceivedRemoteConfig(JSONObject json) {
        if (json == null) {
            Log.d("Configuration did not contain a remote config. Won't touch remote config code");
            return;
        }

        // optJSONArray and optJSONObject return null for a wrong type as well as a missing key, so
        // both cases are handled as absent.
        JSONArray campaignData = json.optJSONArray("campaigns");
        JSONObject remoteConfig = json.optJSONObject("entries");

        if (campaignData == null) {
            Log.d("Received remote config with no active campaigns");
            // A missing "campaigns" key means no campaigns, so make sure
            // previous campaign data is wiped
            campaignData = new JSONArray();
        } else {
            Log.d("Received remote config with active campaigns: " + campaignData.toString());
        }

        if (remoteConfig == null) {
            Log.d("Received remote config with no payload. Illegal. Will reset");
            // An empty object means that, once activated, all previous remote entries are dropped
            // and lookups fall back to defaults.
            remoteConfig = new JSONObject();
        }

        Log.d("Received remote config: " + remoteConfig.toString());

        // Holding the lock keeps the fetched pair, the session flag and the callback decision
        // consistent with fetch and activateFetched.
        synchronized (this) {
            alreadyFetchedThisSession = true;
            fetchedCampaigns = campaignData;
            fetchedRemoteConfig = remoteConfig;

            if (fetchCallback != null) {
                // If we have a callback set, we notify it and leave
                // activation to the user.
                safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.SUCCESS);
            } else {
                // If we have no callback set, the client just wants to
                // get what the backend sent.
                // So automatically call activateFetched here.
                activateFetched();
            }
        }
    }

    /**
     * Used only for log text.
     */
    private String fetchStatusToString(RemoteConfigListener.FetchStatus status) {
        switch (status) {
            case SUCCESS:
                return "SUCCESS";
            case TIMEOUT_REACHED:
                return "TIMEOUT REACHED";
            case ALREADY_FETCHED:
                return "ALREADY FETCHED";
            default:
                return "UNKNOWN";
        }
    }

    private synchronized void safeCallAndResetFetchCallbackWithStatus(final RemoteConfigListener.FetchStatus status) {
        // Copying and nulling the field first delivers at most one status per callback; for
        // example, a SUCCESS arriving after TIMEOUT_REACHED finds null and does nothing.
        final RemoteConfigListener fetchCallbackCopy = fetchCallback;
        if (fetchCallbackCopy != null) {
            fetchCallback = null;
            Log.d("Will execute a custom set remote config callback, with status: " + fetchStatusToString(status));
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    fetchCallbackCopy.onCompletion(status);
                }
            };
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // Posting to the main Looper runs onCompletion on the UI thread after this method
            // returns, outside the lock.
            mainHandler.post(runnable);
        }
    }

    /**
     * Example: fetch(3000, cb) before any payload arms a 3 s timer; a payload at 1 s gives cb
     * SUCCESS, and the timer later fires but finds no callback.
     */
    public synchronized void fetch(long timeoutMilliseconds, RemoteConfigListener callback) {
        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }

        // Any previously registered callback is overwritten here without being notified.
        fetchCallback = callback;

        if (alreadyFetchedThisSession) {
            Log.d("A custom remote config callback handler was set, but rc was already fetched this session. Execute immediately");
            safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.ALREADY_FETCHED);
            return;
        }

        // A zero or negative timeout means the callback waits for a payload with no time limit.
        if (timeoutMilliseconds > 0) {
            Log.d("A custom remote config callback handler callback was set, with timeout: " + String.valueOf(timeoutMilliseconds));
            // Schedules this object itself; run() then delivers TIMEOUT_REACHED.
            timer = scheduler.schedule(this, timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } else {
            Log.d("A custom remote config callback handler callback was set, with no timeout");
        }
    }

    @Override
    public void run() {
        safeCallAndResetFetchCallbackWithStatus(RemoteConfigListener.FetchStatus.TIMEOUT_REACHED);
    }

    public synchronized boolean activateFetched() {
        boolean didActivate = false;

        // A second call after a successful one returns false because the fetched pair has been
        // cleared.
        if (fetchedCampaigns != null && fetchedRemoteConfig != null) {
            Log.d("Previously fetched remote config will get activated.");
            activeCampaigns = fetchedCampaigns;
            activeRemoteConfig = fetchedRemoteConfig;

            // Now we'll nil the fetched ones and off to activation we go
            fetchedCampaigns = null;
            fetchedRemoteConfig = null;

            SharedPreferences.Editor editor = getPreferences().edit();
            // Persisting lets the constructor restore these values on the next start; apply()
            // writes asynchronously.
            editor.putString(USER_PREF_REMOTE_CONFIG_ENTRIES, activeRemoteConfig.toString());
            editor.putString(USER_PREF_REMOTE_CONFIG_CAMPAIGNS, activeCampaigns.toString());
            editor.apply();

            // One tracking event is sent per valid campaign; invalid entries are dropped by
            // parseCampaigns.
            List<Campaign> campaigns = parseCampaigns(activeCampaigns);

            for (Campaign campaign : campaigns) {
                Tracker.trackGetRemoteConfig(campaign.asPropertiesMap());
            }
            didActivate = true;
        } else {
            Log.d("'activateFetched' called but no fetched remote config found. Ignoring.'");
        }

        return didActivate;
    }

    private List<Campaign> parseCampaigns(JSONArray data) {
        // An empty or null array skips parsing and returns an immutable empty list.
        if (data == null || data.length() == 0) {
            return Collections.emptyList();
        }

        List<Campaign> campaigns = new ArrayList<Campaign>();
        for (int i = 0; i < data.length(); i++) {
            try {
                // Entries that are not objects or lack an id are logged and skipped. For example,
                // [{"campaign_id":"c","variant_id":"v"},{"campaign_id":"c2"}] yields one Campaign.
                campaigns.add(new Campaign(data.getJSONObject(i)));
            } catch (Exception e) {
                Log.e("Failure while parsing remote config campaign json data: " + e.toString());
            }
        }

        return campaigns;
    }

    public static class Campaign {
        String campaignId;
        String variantId;
        String controlGroup;

        Campaign(JSONObject json) throws Exception {
            // optString with a null fallback gives null for absent keys; control_group is
            // optional, the two ids are required.
            this.campaignId = json.optString("campaign_id", null);
            this.variantId = json.optString("variant_id", null);
            this.controlGroup = json.optString("control_group", null);

            if (campaignId == null) {
                throw new Exception("Campaign json data did not contain: 'campaign_id'");
            }
            if (variantId == null) {
                throw new Exception("Campaign json data did not contain: 'variant_id'");
            }
        }

        @Override
        public String toString() {
            String cg = (controlGroup == null) ? "(null)" : controlGroup;
            return String.format("RemoteConfigCampaignData: campaign_id = '%s', variant_id = '%s', control_group = '%s'", this.campaignId, this.variantId, cg);
        }

        /**
         * control_group is left out when absent rather than mapped to null.
         */
        public Map<String, Object> asPropertiesMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("campaign_id", this.campaignId);
            map.put("variant_id", this.variantId);
            if (this.controlGroup != null) {
                map.put("control_group", this.controlGroup);
            }
            return map;
        }
    }

    /**
     * Unlike forceReset, this keeps the fetched, active and default values and the preferences,
     * and only lets the next fetch wait for a new payload.
     */
    public synchronized void resetFetchCycle() {
        alreadyFetchedThisSession = false;
        fetchCallback = null;

        if (timer != null) {
            timer.cancel(false);
            timer = null;
        }
    }

    /**
     * prefix must be non-null because startsWith(null) throws; the facade passes "" for null.
     */
    public synchronized Map<String, RemoteConfigValue> getAllValuesWithPrefix(String prefix) {
        Map<String, RemoteConfigValue> allValues = new HashMap<>();
        if (localDefaultRemoteConfig != null) {
            Iterator<String> it = localDefaultRemoteConfig.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = localDefaultRemoteConfig.optString(key, null);
                if (key.startsWith(prefix) && value != null) {
                    allValues.put(key, new RemoteConfigValueSimple(value));
                }
            }
        }

        // Active entries are added after defaults, so they win on the same key. Example: defaults
        // {"x_a":"1"}, active {"x_a":"2"}, prefix "x_" gives "2".
        if (activeRemoteConfig != null) {
            Iterator<String> it = activeRemoteConfig.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = activeRemoteConfig.optString(key, null);
                if (key.startsWith(prefix) && value != null) {
                    allValues.put(key, new RemoteConfigValueSimple(value));
                }
            }
        }
        return allValues;
    }
}
