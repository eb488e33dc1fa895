/*
 * Sends an in-app message's forwarding request as an HTTP PUT to a configured URL on a background
 * thread, retrying when the server or network fails. enqueueForwarderApiTask wraps the work in a
 * runnable that builds the URL from the message's panel, the config token and the device ID. The
 * runnable then loops over callForwarderApi, which sorts each outcome into one of three statuses.
 * Only AccessFailure causes another attempt, with waits of 3, 10 and then 30 seconds between
 * attempts. Tasks run one at a time in submission order because they share one single-thread
 * executor.
 */
package io.repro.android.message.data;

import android.net.Uri;

import io.repro.android.Assert;
import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.Repro;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.model.InAppMessage;
import io.repro.android.message.model.Panel;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A helper class to access Forwarder API.
 */
public class ForwarderApi {
    /**
     * Single thread, so queued tasks run strictly one after another, and a task sleeping between
     * retries delays every task queued behind it.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor("io.repro.android.message.data.ForwarderApi");
    /**
     * Used as the connect timeout, the read timeout and the overall timeout passed to
     * performRequestWithTimeout.
     */
    private static final int API_REQUEST_TIMEOUT_MILLIS = 1000;
    /**
     * Combined with the check retryCount > MAX_RETRY_COUNT, this allows one first attempt plus
     * three retries, four calls in all.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * AccessFailure (a 5xx status or an IOException) is the only status that keeps the retry loop
     * going; InvalidResponse ends the task just like Success.
     */
    public enum ForwarderApiResultStatus {
        Success,
        InvalidResponse,
        AccessFailure
    }

    public static synchronized void enqueueForwarderApiTask(final InAppMessage inAppMessage, final String productId, final String silverEggRequestId, final String serviceUserId) {
        Runnable task = createRetriableTask(inAppMessage, productId, silverEggRequestId, serviceUserId);
        sExecutor.execute(task);
    }

    private static Runnable createRetriableTask(final InAppMessage inAppMessage, final String productId, final String silverEggRequestId, final String serviceUserId) {
        return new Runnable() {
            @Override
            public void run() {
                // Built once per task and reused unchanged for every retry; a null URL means the
                // message had no panel.
                String url = buildHttpQuery(inAppMessage, productId, silverEggRequestId, serviceUserId);
                if (url == null) {
                    Log.e("Forwarder API: Frailed to build request URL.");
                    return;
                }

                int retryCount = 0;
                ForwarderApiResultStatus resultStatus;
                do {
                    //// ログ出力 ////
                    if (retryCount == 0) {
                        Log.i("Forwarder API: Attempt to access Forwarder API.");
                    } else {
                        Log.i("Forwarder API: (Retry) Attempt to access Forwarder API (" + retryCount + ").");
                    }

                    //// リクエスト送信 ////
                    // 注意： このメソッドは、ネットワークリクエスト終了まで待機します。
                    resultStatus = callForwarderApi(url);

                    //// リトライ回数チェック ////
                    retryCount++;
                    // Trace of repeated failures: after calls one, two and three the count becomes
                    // 1, 2 and 3 and the loop waits 3s, 10s and 30s; after the fourth call the
                    // count is 4, so the task stops here.
                    if (retryCount > MAX_RETRY_COUNT && resultStatus == ForwarderApiResultStatus.AccessFailure) {
                        Log.w("Forwarder API: Retried 3 times but still an error occurring. The request was canceled.");
                        return;
                    }

                    //// 次のアクセスまで待機 ////
                    waitRetryInterval(retryCount);

                    //// ループ判定 ////
                } while (resultStatus == ForwarderApiResultStatus.AccessFailure);
            }
        };
    }

    private static ForwarderApiResultStatus callForwarderApi(String url) {
        ResponsiveURLRequest reproUrlRequest = new ResponsiveURLRequest();

        Log.i("Try to request Forwarder API: " + url);

        try {
            // リクエストを送信します。タイムアウトは1秒です。
            Response rsp = reproUrlRequest.performRequestWithTimeout(buildPutRequest(url), API_REQUEST_TIMEOUT_MILLIS, false);

            if (rsp == null) {
                Log.e("Forwarder API: Received invalid response. ");
                return ForwarderApiResultStatus.InvalidResponse;
            }

            int status = rsp.getStatus();
            // Any 5xx, for example 503, is treated as transient and retried, while other non-200
            // codes such as 404 or 302 fail without a retry.
            if (status != 200) {
                if (500 <= status && status < 600) {
                    return ForwarderApiResultStatus.AccessFailure;
                } else {
                    return ForwarderApiResultStatus.InvalidResponse;
                }
            }

            byte[] b = rsp.getResponseBody();
            if (b == null) {
                Log.e("Forwarder API: Received invalid response, get response's byte is zero. ");
                return ForwarderApiResultStatus.InvalidResponse;
            }

            // Decodes with the platform default charset; malformed JSON is caught below as a
            // JSONException.
            String s = new String(b);
            JSONObject json = new JSONObject(s);
            // A missing "status" key or any value other than exactly "OK" counts as an invalid
            // response.
            String statusValue = json.optString("status");
            if ("OK".equals(statusValue)) {
                Log.i("Forwarder API: Sending API request succeeded.");
                return ForwarderApiResultStatus.Success;
            } else {
                Log.e("Forwarder API: Received invalid response. " + s);
                return ForwarderApiResultStatus.InvalidResponse;
            }
        } catch (JSONException e) {
            Log.e("Forwarder API: Failed to parse the response.", e);
            return ForwarderApiResultStatus.InvalidResponse;
        } catch (IOException e) {
            Log.e("Forwarder API: Failed due to IOException.");
            // Network I/O errors are classed as access failures so they are retried, unlike parse
            // errors.
            return ForwarderApiResultStatus.AccessFailure;
        } catch (IllegalStateException e) {
            Log.w("Forwarder API: Failed to send API request.", e);
            return ForwarderApiResultStatus.InvalidResponse;
        }
    }

    private static Request buildPutRequest(String url) {
        return new Request.Builder(Request.HttpMethod.PUT, url)
                .setConnectionTimeout(API_REQUEST_TIMEOUT_MILLIS).setReadTimeout(API_REQUEST_TIMEOUT_MILLIS)
                .build();
    }

    private static String buildHttpQuery(InAppMessage data, String productId, String silverEggRequestId, String serviceUserId) {
        Panel panel = data.getPanel();
        // Without a panel there is no service name, so no URL is built and the task logs an error
        // and sends nothing.
        if (panel == null) {
            return null;
        }

        // appendQueryParameter percent-encodes both keys and values, so the bracketed
        // service_params names are sent encoded.
        return Uri.parse(Config.env.getHtmlMessageForwarderApiUrl()).buildUpon()
                .appendQueryParameter("token", Config.getToken())
                .appendQueryParameter("encoded_id", data.getId())
                .appendQueryParameter("service_name", panel.getServiceName())
                .appendQueryParameter("service_user_id", serviceUserId)
                .appendQueryParameter("idfv", Repro.getDeviceID())
                .appendQueryParameter("service_params[product_id]", productId)
                .appendQueryParameter("service_params[silver_egg_request_id]", silverEggRequestId)
                .build().toString();
    }

    private static void waitRetryInterval(int retryCount) {
        // リトライするまで待機する。
        try {
            Thread.sleep(getRetryInterval(retryCount));
        }
        catch (InterruptedException exception) {
            // The interruption is only reported; the loop goes on and may try the request again at
            // once.
            Assert.assertFailed("Forwarder API: Sleep for retrying interval is interrupted.", exception);
        }
    }

    /**
     * Maps the count after an attempt to the wait before the next one: 1 gives 3000 ms, 2 gives
     * 10000 ms, 3 gives 30000 ms, and any other count gives no wait.
     */
    private static int getRetryInterval(int retryCount) {
        switch (retryCount) {
            case 1:
                return 3 * 1000;

            case 2:
                return 10 * 1000;

            case 3:
                return 30 * 1000;

            default:
                return 0;
        }
    }
}
