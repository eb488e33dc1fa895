/*
 * Fetches recommendation markup for an in-app message with an HTTP GET and wraps it in a
 * SilverEggMessage only when the body parses as a JSON object with a non-empty "items" array.
 * execute first checks for cancellation under mRequestLock, then fetches through callSilverEggApi,
 * then checks the body with isValidResponse. Every failure ends in null rather than an exception.
 * cancel shares the lock and the mRequest field with execute, and tasks compare equal by the
 * message's id, kind and update time.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SilverEggFetchTask implements TaskExecutor.Task<MarkupStore.SilverEggMessage> {

    /**
     * The same 1000 ms limit is used for connect, read and the overall request wait.
     */
    public static final int FETCH_TIMEOUT_MILLIS = 1000;

    private String mUrl;
    private final InAppMessage mInAppMessage;
    /**
     * Guards the cancellation check and the replacement of mRequest in execute against a
     * concurrent cancel.
     */
    private final Object mRequestLock = new Object();
    private ResponsiveURLRequest mRequest;

    SilverEggFetchTask(InAppMessage inAppMessage, String url) {
        mInAppMessage = inAppMessage;
        mUrl = url;
        mRequest = new ResponsiveURLRequest();
    }

    @Override
    public MarkupStore.SilverEggMessage execute() {
        synchronized (mRequestLock) {
            // Double checks whether it's cancelled before execute HTTP call
            if (mRequest.isCancelled()) {
                // A request cancelled before it ran is swapped for a fresh one so that later calls
                // start with a request that is not cancelled; the task itself still yields null.
                Log.v("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. "
                        + "(ID: "
                        + mInAppMessage.getId()
                        + ")");
                // create new HTTP request for the next task to be executed.
                mRequest = new ResponsiveURLRequest();
                return null;
            }
        }

        // The HTTP call runs outside the lock, so a cancel arriving now goes to the request that
        // is in flight.
        String markupString = callSilverEggApi();
        if (!isValidResponse(markupString)) {
            return null;
        }

        return new MarkupStore.SilverEggMessage(markupString);
    }

    private String callSilverEggApi() {
        String markupString = null;
        try {
            // Timeouts surface as TimeoutException and are caught below, so this method returns
            // either a non-empty body or null.
            Response response = mRequest.performRequestWithTimeout(buildGetRequest(), FETCH_TIMEOUT_MILLIS, false);

            if (response == null) {
                Log.e("SilverEggFetchTask: Received an empty response. (ID: "
                        + mInAppMessage.getId()
                        + ")");
                return null;
            }

            if (response.getStatus() != 200) {
                Log.e("SilverEggFetchTask: Received a message with an error status ("
                        + response.getStatus()
                        + "). (ID: "
                        + mInAppMessage.getId()
                        + ")");
                return null;
            }

            byte[] responseBytes = response.getResponseBody();
            if (responseBytes == null) {
                Log.e("SilverEggFetchTask: Response's byte is zero. (ID: "
                        + mInAppMessage.getId()
                        + ")");
                return null;
            } else {
                // Decodes with the platform default charset.
                markupString = new String(responseBytes);
            }

            if (markupString.isEmpty()) {
                Log.e("SilverEggFetchTask: Received empty response. (ID: "
                        + mInAppMessage.getId()
                        + ")");
                return null;
            }
        } catch (ResponsiveURLRequest.TimeoutException e) {
            Log.e("SilverEggFetchTask: Timeout expired. The connection has been terminated. (ID: "
                    + mInAppMessage.getId()
                    + ")");
            return null;
        } catch (IOException e) {
            Log.e("SilverEggFetchTask: An error occurred while fetching a message. (ID: "
                    + mInAppMessage.getId()
                    + ")", e);
            return null;
        } catch (IllegalStateException e) {
            Log.e("SilverEggFetchTask: An error occurred while fetching a message. (ID: "
                    + mInAppMessage.getId()
                    + ")", e);
            return null;
        }

        return markupString;
    }

    private boolean isValidResponse(String markupString) {
        // Repeats callSilverEggApi's null and empty checks, since that method already signals
        // every failure with null.
        if (markupString == null || markupString.isEmpty()) {
            return false;
        }

        JSONObject json;
        try {
            json = new JSONObject(markupString);
        } catch (JSONException e) {
            Log.e("SilverEggFetchTask: Received an invalid JSON string. (ID:"
                    + mInAppMessage.getId()
                    + ")");
            return false;
        }

        // A valid response has a non empty items array
        JSONArray items = json.optJSONArray("items");
        // For example, {"items":[]} or a body without "items" is rejected, while {"items":[{}]}
        // passes. The string that is returned is the raw body, not the parsed object.
        if (items == null || items.length() == 0) {
            Log.e("SilverEggFetchTask: Received empty recommendation info. (ID:"
                    + mInAppMessage.getId()
                    + ")");
            return false;
        }

        return true;
    }

    private Request buildGetRequest() {
        Request.Builder builder = new Request.Builder(Request.HttpMethod.GET, mUrl);
        builder.setConnectionTimeout(FETCH_TIMEOUT_MILLIS);
        builder.setReadTimeout(FETCH_TIMEOUT_MILLIS);

        return builder.build();
    }

    @Override
    public void cancel() {
        synchronized (mRequestLock) {
            if (mRequest != null) {
                mRequest.cancel();
            }
        }
    }

    @Override
    public boolean equals(TaskExecutor.Task o) {
        if (o instanceof SilverEggFetchTask) {
            SilverEggFetchTask other = (SilverEggFetchTask)o;
            // A missing update time on either side makes the tasks unequal, even when a task is
            // compared with itself.
            if (mInAppMessage.getUpdatedAt() == null || other.mInAppMessage.getUpdatedAt() == null) {
                return false;
            }

            return mInAppMessage.getId().equals(other.mInAppMessage.getId())
                    && mInAppMessage.getKind() == other.mInAppMessage.getKind()
                    && mInAppMessage.getUpdatedAt().equals(other.mInAppMessage.getUpdatedAt());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Delegates to the message's own hashCode, which is separate from the id, kind and
        // updatedAt fields that equals compares.
        return mInAppMessage.hashCode();
    }

    @Override
    public String toString() {
        // Prints only the message id, the same id used in every log line above.
        return mInAppMessage.getId();
    }
}
