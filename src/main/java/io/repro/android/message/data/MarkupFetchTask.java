/*
 * Fetches the markup of one in-app message over HTTP as a TaskExecutor task, with the wait and
 * timeout chosen by the attempt number. execute first returns any cached markup, then sleeps the
 * retry interval and checks for cancellation. It then calls the message API, parses the JSON body
 * and, on success, builds an HtmlMessage and stores it in the MarkupStore cache. cancel and
 * execute share mRequest under mRequestLock, so a cancel that arrives before the API call makes
 * execute return null. A null result from execute means no markup was obtained.
 */
package io.repro.android.message.data;

import io.repro.android.Log;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupFetchTask implements TaskExecutor.Task<MarkupStore.HtmlMessage> {

    /**
     * Guards mRequest, which cancel() may touch from another thread while execute() checks or
     * replaces it.
     */
    private final Object mRequestLock = new Object();
    private final InAppMessage mInAppMessage;
    /**
     * Not final because execute swaps in a fresh request after seeing a cancellation, so the
     * cancelled state does not carry over to a later run.
     */
    private ResponsiveURLRequest mRequest;
    /**
     * Attempt number; it selects both the wait before the call and the request timeout, and it
     * takes part in equals.
     */
    private final int mTryingCount;
    private TaskExecutor.Priority mPriority;

    public static final int FETCH_TIMEOUT_MILLIS_URGENT = 2000;
    public static final int MAX_DOWNLOAD_TRIAL_NUM = 4;

    MarkupFetchTask(InAppMessage message, TaskExecutor.Priority priority, int count) {
        mInAppMessage = message;
        mRequest = new ResponsiveURLRequest();
        mPriority = priority;
        mTryingCount = count;
    }

    public InAppMessage getInAppMessage() {
        return mInAppMessage ;
    }

    /**
     * 指定回数時に、タイムアウトの引数を返す
     * @param count int
     * @return int timeout
     */
    private int getTimeoutMillis(int count) {
        // Attempt 3 gets 4000 ms and attempt 4 gets 6000 ms; any other count falls through to the
        // 2000 ms urgent timeout.
        int ret;
        switch (count) {
            case 3:
                ret = 4000;
                break;
            case 4:
                ret = 6000;
                break;
            default:
                // それ以外の場合
                ret = FETCH_TIMEOUT_MILLIS_URGENT;
                break;
        }
        return  ret;
    }

    /**
     * 指定回数時に、前回リトライ終了からの待機時間を返す
     * @param count int
     * @return int interval
     */

    private int getIntervalMillis(int count) {
        // The wait grows with the attempt: 3000 ms before attempt 2, 10000 ms before attempt 3 and
        // 30000 ms before attempt 4; any other count, such as 1 or 5, waits 0 ms.
        int ret;
        switch (count) {
            case 2:
                ret = 3000;
                break;
            case 3:
                ret = 10000;
                break;
            case 4:
                ret = 30000;
                break;
            default:
                // それ以外の場合は待機しない
                ret = 0;
                break;
        }
        return ret;
    }


    /**
     * retry数に応じた時間、処理待機
     * @param count Int
     * @throws InterruptedException
     */
    private void waitRetryInterval(int count) throws InterruptedException {
        // An interrupt of the calling thread ends the sleep early with InterruptedException, which
        // execute treats as cancellation.
        Thread.sleep(getIntervalMillis(count));
    }

    /**
     * メッセージAPIを呼び出し、レスポンスの文字列を取得する。
     * @return 成功時はレスポンスの String 、失敗時は null を返す
     */
    private String callMessageApi() {
        final String urlString = getInAppMessage().buildMessageApiURL();
        Response response;
        // With no URL there is nothing to fetch, and the attempt counts as failed.
        if (urlString == null)
            return null;

        // On attempt 3, for example, this gives 4000 ms, used for the connect timeout, the read
        // timeout and the overall request.
        final int timeoutMillis = getTimeoutMillis(mTryingCount);

        try {
            final Request request = buildGetRequest(timeoutMillis, urlString);
            response = mRequest.performRequestWithTimeout(request, timeoutMillis, false);
        }
        catch (ResponsiveURLRequest.TimeoutException e) {
            Log.e("MarkupStore: Timeout expired. The connection has been terminated. (ID: " + mInAppMessage.getId() + ")");
            return null;
        }
        catch (IOException | IllegalStateException e) {
            Log.e("MarkupStore: An error occurred while fetching a message. (ID: " + mInAppMessage.getId() + ")", e);
            return null;
        }

        if (response == null) {
            Log.v("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + mInAppMessage.getId() + ")");
            return null;
        }

        final int status = response.getStatus();
        // Only 2xx counts as success; a 304 or a 500, for example, makes the attempt fail.
        if (status < 200 || 300 <= status) {
            Log.v("MarkupStore: Failed to do pre-caching because it returns error status. (ID: " + mInAppMessage.getId() + ", status: " + status + ")");
            return null;
        }

        final byte[] bytes = response.getResponseBody();
        if (bytes == null) {
            Log.v("MarkupStore: Failed to do pre-caching because its response's byte is zero. (ID: " + mInAppMessage.getId() + ")");
            return null;
        }

        // No charset is given, so the bytes are decoded with the platform default charset.
        String markupJsonString = new String(bytes);

        // A zero-length body passes the null check above but is still a failure.
        if (markupJsonString.isEmpty()) {
            Log.v("MarkupStore: Failed to do pre-caching because its response is empty. (ID: " + mInAppMessage.getId() + ")");
            return null;
        }

        return markupJsonString;
    }

    /**
     * message APIへのrequest生成
     * @param timeoutMillis int timeout value
     * @param urlString String APIのURI
     * @return Request
     */
    private Request buildGetRequest(int timeoutMillis, String urlString) {
        return new Request.Builder(Request.HttpMethod.GET, urlString)
                .setConnectionTimeout(timeoutMillis)
                .setReadTimeout(timeoutMillis)
                .build();
    }

    @Override
    public MarkupStore.HtmlMessage execute() {

        // A cached copy ends the task at once, with no wait and no network call.
        MarkupStore.HtmlMessage cache = MarkupStore.getInstance().getCachedMarkup(mInAppMessage);

        if (cache != null) {
            // キャッシュ済みのデータがあるなら、フェッチせず、そのデータを返す。
            return cache;
        }

        try {
            // ミリ秒を表示
            Log.v("MarkupStore: Wait " + String.valueOf(getIntervalMillis(mTryingCount)) + " milliseconds from now. (ID: " + mInAppMessage.getId() + ")");
            waitRetryInterval(mTryingCount);
            Log.v("MarkupStore: Wait completed. (ID: " + mInAppMessage.getId() + ")");
        } catch (InterruptedException ex) {
            // Interruption during the wait counts as cancellation: the request is cancelled and
            // nothing is fetched.
            Log.v("MarkupStore: Before-download waiting has been canceled. (ID: " + mInAppMessage.getId() + ")");
            mRequest.cancel();
            return null;
        }

        // This check takes the same lock as cancel(), so a cancel() issued during the wait is seen
        // here before any network call. The fresh request lets the task run again later.
        synchronized (mRequestLock) {
            if (mRequest.isCancelled()) {
                Log.v("MarkupStore: MarkupFetchTask#execute: Cancelled before calling API. (ID: " + mInAppMessage.getId() + ")");
                mRequest = new ResponsiveURLRequest();
                return null;
            }
        }

        // リトライ回数に応じた、タイムアウト・リトライ間隔をつけて、APIをコールする
        // callMessageApiはレスポンスのエラーチェックもする
        // なので、null ==> 失敗

        String markupJsonString = callMessageApi();

        if (markupJsonString == null)
            return null;

        final JSONObject json;

        try {
            // The body must be a JSON object; anything else ends the attempt with null.
            json = new JSONObject(markupJsonString);
        }
        catch (JSONException e) {
            Log.e("MarkupStore: couldn't parse response as json. " + markupJsonString, e);
            return null;
        }

        MessageApiResponse messageApiResponse = MessageApiResponse.parse(json);

        // A false success flag and a blank message both count as failure; the nested if only picks
        // which error to log.
        if (!messageApiResponse.success  ||  messageApiResponse.results.message.isBlank()) {

            if (messageApiResponse.success) {
                Log.e("MarkupStore: Received markup data is blank. (ID: " + mInAppMessage.getId() + ")");
            } else {
                Log.e("MarkupStore: Response parameter 'success' is false. (ID: " + mInAppMessage.getId() + ")");
            }

            return null;
        }

        MarkupStore instance = MarkupStore.getInstance();

        // This is reached only with usable data. Other fetch tasks for this message are removed,
        // and this task is passed so that it is kept.
        instance.removeMarkupFetchTasks(mInAppMessage, this);

        MarkupStore.HtmlMessage result = new MarkupStore.HtmlMessage(mInAppMessage.getId(), mInAppMessage.getUpdatedAt(), messageApiResponse, messageApiResponse.results.message.renderedHtml);

        // SilverEgg のメッセージはキャッシュに保存しない
        if (!SilverEggIntegration.isSilverEggMessage(mInAppMessage) && result.hasValidData()) {
            instance.putCacheData(mInAppMessage.getId(), result);

            Log.v("MarkupStore: Succeeded to do caching (ID: " + mInAppMessage.getId() + ")");
        }

        return result;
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
    public boolean equals(TaskExecutor.Task task) {

        // Two tasks match only when id, kind, updatedAt, priority and attempt count all agree. A
        // task whose message has no updatedAt never equals anything, itself included.
        if (task instanceof MarkupFetchTask) {

            MarkupFetchTask markupFetchTask = (MarkupFetchTask) task;

            if (mInAppMessage.getUpdatedAt() != null
                    && markupFetchTask.mInAppMessage != null
                    && mInAppMessage.getId().equals(markupFetchTask.mInAppMessage.getId())
                    && mInAppMessage.getKind() == markupFetchTask.mInAppMessage.getKind()
                    && mInAppMessage.getUpdatedAt().equals(markupFetchTask.mInAppMessage.getUpdatedAt())
                    && mPriority == markupFetchTask.mPriority
                    && mTryingCount == markupFetchTask.mTryingCount
            ) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the message, so tasks that differ just in priority or attempt count share a
        // hash.
        return mInAppMessage.hashCode();
    }

    @Override
    public String toString() {
        return mInAppMessage.getId();
    }
}
