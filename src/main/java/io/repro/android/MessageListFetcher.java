/*
 * Fetches the in-app message list over HTTP GET and passes the parsed "in_app_messages" array, or
 * null on any failure, to a Callback along with a session ID. One process-wide instance holds the
 * endpoint, interval, device ID and first-launch flag set by initialize, which also replaces a
 * shut-down executor. fetchOnce queues a single fetch. start queues a loop that sleeps and then
 * fetches, until the session leaves ACTIVE, the user opts out or the executor is shut down.
 */
package io.repro.android;

import android.net.Uri;
import android.os.Build;

import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageListFetcher {

    // timeout of the connection to a server in ms
    private static final int CONNECTION_TIMEOUT_MS = 3000;
    private static final int READ_TIMEOUT_MS = 3000;
    /**
     * Overall limit in ms for one request, just above the 3000 ms connect plus 3000 ms read
     * timeouts combined (6000).
     */
    private static final int THREAD_TIMEOUT_MS = 6100;
    private static final String EXECUTOR_NAME_PREFIX = "io.repro.android.message_list_fetcher";

    private static final MessageListFetcher sInstance = new MessageListFetcher();
    private String mListApiUrl;
    private int mRefetchInterval;
    /**
     * Only gates fetching in hasNotEnoughProperties; the idfv query parameter is taken from
     * DeviceID.get() at request time.
     */
    private String mDeviceId;
    private boolean mIsFirstLaunchWithinInstallDateRange;

    private MessageListFetcher() {
    }

    public static MessageListFetcher getInstance() {
        return sInstance;
    }

    private final ResponsiveURLRequest mRequest = new ResponsiveURLRequest();
    /**
     * Replaced by initialize after a shutdown, so shutdown followed by initialize gives a working
     * fetcher again. While the periodic loop runs it occupies this executor's only thread, so
     * fetchOnce tasks queue behind it until the loop ends.
     */
    private ExecutorService mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
    /**
     * Prevents a second loop from being queued; set under the start lock and cleared by the loop
     * thread when it exits.
     */
    private volatile boolean mIsPeriodicalFetcherRunning = false;

    public synchronized void initialize(String listApiUrl, int refetchInterval, String deviceId, boolean firstLaunchWithinInstallDateRange) {
        mListApiUrl = listApiUrl;
        mRefetchInterval = refetchInterval;
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            mExecutor = Utils.newSingleThreadExecutor(EXECUTOR_NAME_PREFIX);
        }
        mIsFirstLaunchWithinInstallDateRange = firstLaunchWithinInstallDateRange;
        mDeviceId = deviceId;
    }

    public synchronized void fetchOnce(String startedSessionId, Callback callback) {
        // On a shut-down executor the callback runs at once on the caller's thread with a null
        // list.
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            callback.onCompleted(null, startedSessionId);
            Log.d("MessageListFetcher#fetchOnce: The Executor has already been shut down.");
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The check runs on the executor thread, so it sees the user ID as it is when the
                // task runs, not when it was queued.
                if (hasNotEnoughProperties()) {
                    Log.d("MessageListFetcher#fetchOnce: The Message List API was not called because the UserAnnotation and IDFV could not be obtained.");
                    callback.onCompleted(null, startedSessionId);
                    return;
                }

                JSONArray messageList = fetch();
                if (messageList == null) {
                    Log.d("Failed to fetch a message list.");
                } else {
                    Log.d("Succeeded to fetch a message list.");
                }

                callback.onCompleted(messageList, startedSessionId);
            }
        });
    }

    public synchronized void start(String startedSessionId, Callback callback) {
        if (mExecutor.isShutdown() || mExecutor.isTerminated()) {
            Log.d("MessageListFetcher#start: The Executor has already been shut down.");
            return;
        }

        if (mIsPeriodicalFetcherRunning) {
            Log.d("MessageListFetcher#start: The refetcher is already running");
            return;
        }

        mIsPeriodicalFetcherRunning = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Shutdown is noticed here only after the sleep; during a sleep the loop ends
                // through the interrupt that shutdownNow sends.
                while (!mExecutor.isTerminated() && !mExecutor.isShutdown()) {
                    try {
                        waitIntervalAndRunningTasks();
                    } catch (InterruptedException e) {
                        Log.d("MessageListFetcher#start: The sleep process has been interrupted.");
                        break;
                    }
                    // Losing opt-in or the ACTIVE state ends the loop rather than skipping one
                    // round, so start must be called again to resume refetching.
                    if (!isRefetchEnabled()) {
                        break;
                    }

                    if (hasNotEnoughProperties()) {
                        Log.d("MessageListFetcher#start: The refetching task was skipped because the UserAnnotation and IDFV could not be obtained.");
                        // A skipped round still waits a full interval before the next check.
                        continue;
                    }

                    JSONArray messageList = fetch();
                    if (messageList == null) {
                        Log.d("Failed to fetch a message list.");
                    } else {
                        Log.d("Succeeded to fetch a message list.");
                    }
                    callback.onCompleted(messageList, startedSessionId);
                }
                // Clearing the flag lets a later start queue a new loop.
                mIsPeriodicalFetcherRunning = false;
                Log.d("MessageListFetcher#start: Periodic refetch was interrupted.");
            }
        });
    }


    public synchronized void shutdown() {
        mExecutor.shutdown();
        try {
            // Waits up to 1000 ms for queued work to finish, then interrupts it; a periodic loop
            // sleeping longer than that is ended by the interrupt.
            if (!mExecutor.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                mExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            mExecutor.shutdownNow();
        }
    }


    private void waitIntervalAndRunningTasks() throws InterruptedException {
        // The refetch interval is used directly as milliseconds; with 30000 the loop fetches about
        // every 30 s plus request time.
        Thread.sleep(getSleepTime());
    }

    private boolean hasNotEnoughProperties() {
        String userAnnotation = Config.getUserID();
        // On a first launch only a device ID is required; otherwise either a device ID or a user
        // ID is enough, e.g. an empty device ID with user ID "u1" still fetches.
        if (mIsFirstLaunchWithinInstallDateRange) {
            return mDeviceId == null || mDeviceId.isEmpty();
        }
        return (mDeviceId == null || mDeviceId.isEmpty()) &&
                (userAnnotation == null || userAnnotation.isEmpty());
    }
    private boolean isRefetchEnabled() {
        return OptInStatus.isOptedIn() && Session.getState() == Session.State.ACTIVE;
    }

    private JSONArray fetch() {
        // Returns null for a missing URL, a thrown IOException or IllegalStateException, or a
        // response that checkAndParseResponse rejects.
        if (mListApiUrl == null || mListApiUrl.isEmpty()) {
            Assert.assertFailed("Failed to fetch a message list: no dest url");
            return null;
        }
        String url = buildUrl(mListApiUrl);
        Request request = buildGetRequest(CONNECTION_TIMEOUT_MS, READ_TIMEOUT_MS, url);

        Response result;
        try {
            result = mRequest.performRequestWithTimeout(request, THREAD_TIMEOUT_MS, false);
        } catch (IOException | IllegalStateException e) {
            return null;
        }

        JSONArray messageList = checkAndParseResponse(result);
        if (messageList == null) {
            return null;
        }
        Log.d("Received a message list. " + buildLogMessage(messageList));
        return messageList;
    }

    private String buildLogMessage(JSONArray messageList) {
        JSONArray messages = new JSONArray();
        // Keeps only id and variant_group_id per message for logging; the first entry missing
        // either field stops the loop, and earlier entries are still logged.
        for (int i = 0; i < messageList.length(); i++) {
            JSONObject message = new JSONObject();
            try {
                message.put("id", messageList.getJSONObject(i).getString("id"));
                message.put("variant_group_id", messageList.getJSONObject(i).getString("variant_group_id"));
            } catch (JSONException e) {
                Log.d("Received an invalid message list.");
                break;
            }
            messages.put(message);
        }
        return messages.toString();
    }

    private Request buildGetRequest(int connectionTimeoutMs, int readTimeoutMs, String url) {
        return new Request.Builder(Request.HttpMethod.GET, url)
                .setConnectionTimeout(connectionTimeoutMs)
                .setReadTimeout(readTimeoutMs)
                .build();
    }

    private String buildUrl(String url) {
        // Query parameters are appended to those the configured URL already carries; token and
        // user_annotation are read from Config at each call.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("idfv", DeviceID.get())
                .appendQueryParameter("os", "android")
                .appendQueryParameter("os_version", Build.VERSION.RELEASE)
                .appendQueryParameter("sdk_version", BuildConfig.SDK_VERSION)
                .appendQueryParameter("token", Config.getToken())
                .appendQueryParameter("user_annotation", Config.getUserID())
                .appendQueryParameter("is_first_launch", String.valueOf(mIsFirstLaunchWithinInstallDateRange))
                .build().toString();
    }

    private JSONArray checkAndParseResponse(Response result) {
        if (result == null) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }

        int statusCode = result.getStatus();
        // Only 2xx statuses pass; an empty body still fails below, either as null or as an empty
        // string.
        if (statusCode < 200 || statusCode >= 300) {
            Log.e("Failed to fetch a message list because it returns error status. ("+ statusCode +")");
            return null;
        }

        byte[] responseBody = result.getResponseBody();

        if (responseBody == null) {
            Log.e("Failed to fetch a message list because its response's byte is zero.");
            return null;
        }

        String json = new String(responseBody);

        if (json.isEmpty()) {
            Log.e("Failed to fetch a message list because its response is empty.");
            return null;
        }

        JSONArray messageList;
        try {
            // The body must be a JSON object with an "in_app_messages" array; a missing key or a
            // non-array value throws JSONException and yields null.
            JSONObject response = new JSONObject(json);
            messageList = response.getJSONArray("in_app_messages");
        } catch (JSONException e) {
            Log.e("Failed to fetch a message list because the response is invalid JSON string.");
            return null;
        }

        return messageList;
    }

    private int getSleepTime() {
        return mRefetchInterval;
    }

    public interface Callback {
        /**
         * messageList is null on every failure; startedSessionId is passed through unchanged from
         * the fetchOnce or start call.
         */
        void onCompleted(JSONArray messageList, String startedSessionId);
    }
}
