/*
 * Runs a background loop on a single-thread executor that, for one session, bundles the session's
 * event files with a freshly built context, posts them to the event chunk endpoint, and then
 * deletes or keeps the files depending on the outcome. run() submits the loop. Each pass sleeps,
 * checks opt-in status, the current session, the context and the event files, then builds an
 * EventChunk. upload() turns the HTTP response into an UploadResult, and handleResult() acts on
 * it. The keep-uploading flag is the shared stop signal and is read and written only through
 * synchronized accessors, including by EventChunkUploaderList.
 */
package io.repro.android.event_chunk_upload;

import io.repro.android.Compressor;
import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.OptInStatus;
import io.repro.android.Session;
import io.repro.android.SubSDKUtils;
import io.repro.android.Utils;
import io.repro.android.http.request.Request;
import io.repro.android.http.request.ResponsiveURLRequest;
import io.repro.android.http.response.Response;
import io.repro.android.message.trigger.EventFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EventChunkUploader is a class that handles uploading data to server.
 *
 * This class is used when it should upload events.
 */
public class EventChunkUploader {

    /**
     * Retries are allowed while the count is at most this value and the count starts at 0, so the
     * first three DoNext results for background chunks retry (0→1, 1→2, 2→3) and the fourth stops
     * the loop.
     */
    private static final int BACKGROUND_MAX_RETRY_COUNT = 2;
    /**
     * Used as the connection timeout, the read timeout and the timeout passed to
     * performRequestWithTimeout.
     */
    public static final int TIMEOUT_MILLS = 15000;
    /**
     * 1024*1024 = 1,048,576 bytes, compared against the UTF-8 length of the uncompressed JSON,
     * even when the body will be deflated.
     */
    private static final long MAX_FILE_SIZE = 1024*1024;

    private boolean mIsKeepUploading = false;
    private final ExecutorService mExecutor = Utils.newSingleThreadExecutor("io.repro.android.EventChunkUploader");
    private File mSessionDirectory;
    /**
     * Read before every pass as the sleep length between passes.
     */
    public int mDataUploadIntervalMills;
    private long mTimeOffsetMills;

    /**
     * Counts DoNext results for background chunks; nothing shown resets it after a success.
     */
    private int mRetryCount = 0;
    /**
     * Becomes true only after a successful upload whose context carried extras; until then
     * putExtras runs on every pass.
     */
    private boolean mIsSentExtras = false;

    /**
     * Gets Session ID when the uploader started to working.
     * This will be used when this should decide whether it still should upload data or not
     * when it gets idle.
     */
    private String mSessionId;

    /**
     * Only stores the arguments; no work starts until run() is called.
     */
    public EventChunkUploader(File sessionDirectory, int dataUploadIntervalMills,
                              long timeOffsetMills, String sessionID) {
        mSessionDirectory = sessionDirectory;
        mDataUploadIntervalMills = dataUploadIntervalMills;
        mTimeOffsetMills = timeOffsetMills;
        mSessionId = sessionID;
    }

    public synchronized boolean getIsKeepUploading() {
        return mIsKeepUploading;
    }

    public synchronized void setIsKeepUploading(boolean isKeepUploading) {
        mIsKeepUploading = isKeepUploading;
    }

    /**
     * This method waits for dataUploadIntervalMills, then checks event files at sessionDirectory.
     * If the file exists, this parse and upload them.
     * This repeats while it keeps uploading.
     */
    public void run() {
        // Each call submits a new loop, but the single-threaded executor starts a second loop only
        // after the first returns.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                setIsKeepUploading(true);

                // The loop ends when the flag is cleared by an early exit below, by handleResult,
                // or by an outside setIsKeepUploading(false), which is only seen after the current
                // sleep and pass finish.
                while (getIsKeepUploading()) {
                    try {
                        // The sleep comes first, so even the first batch waits a full interval.
                        Thread.sleep(mDataUploadIntervalMills);
                    } catch (InterruptedException e) {
                        Log.v("EventChunkUploader: interrupted when waiting for next upload interval", e);
                        setIsKeepUploading(false);
                        return;
                    }

                    if(!OptInStatus.isOptedIn()) {
                        Log.v("EventChunkUploader: user opted out.");
                        setIsKeepUploading(false);
                        return;
                    }

                    // An uploader serves only the session it was created for; once the global
                    // session changes, it stops instead of uploading old files under the new
                    // session.
                    if (!mSessionId.equals(Config.getSessionID())) {
                        Log.v("EventChunkUploader: runs on another session. " +
                                "This Uploader Session ID: " + mSessionId +
                                " Config's Session ID: + " + Config.getSessionID());
                        setIsKeepUploading(false);
                        return;
                    }

                    // The context is rebuilt on every pass, so each chunk carries current context
                    // values.
                    JSONObject contextJSON = Session.buildContext(mSessionId);
                    if (!mIsSentExtras && contextJSON != null) {
                        putExtras(contextJSON);
                    }
                    if (contextJSON == null) {
                        Log.v("EventChunkUploader: context json object was null.");
                        setIsKeepUploading(false);
                        return;
                    }

                    // Written before the chunk is built, so the on-disk context matches what is
                    // about to be sent.
                    updateContextFile(contextJSON);

                    File[] eventFiles = EventFileUtil.getEventFiles(mSessionDirectory);
                    // Running out of files ends the loop rather than idling, so later events need
                    // a new run.
                    if (eventFiles == null || eventFiles.length == 0) {
                        Log.v("EventChunkUploader: there are no event files, stop uploading.");
                        setIsKeepUploading(false);
                        return;
                    }

                    EventChunk eventChunk = new EventChunk(eventFiles, contextJSON, mTimeOffsetMills);
                    UploadResult result;
                    JSONObject dataJSON = eventChunk.getEventChunkJSON();
                    if (eventChunk.hasEvents() && dataJSON != null) {
                        String jsonStr = dataJSON.toString();
                        int jsonSize = jsonStr.getBytes(StandardCharsets.UTF_8).length;
                        // For example, a 1,048,577-byte chunk is marked Failed, so its files are
                        // deleted without ever being sent.
                        if (jsonSize > MAX_FILE_SIZE) {
                            Log.v("EventChunkUploader: Event chunk size exceeds 1 MB.");
                            result = UploadResult.Failed;
                        } else {
                            result = upload(jsonStr);
                        }
                    } else {
                        // A chunk with no events or no JSON is treated as Failed, so its
                        // unreadable or empty files are discarded.
                        result = UploadResult.Failed;
                    }

                    handleResult(result, eventChunk.hasBackgroundEvent, dataJSON, eventFiles);
                }

                Log.v("EventChunkUploader: finished all uploads");
            }
        });
    }

    /**
     * Saves the context json to file.
     * It has two try: if the first try fails we log it but try again.
     * Only if the second try fails we log and give up.
     */
    private void updateContextFile(JSONObject contextJSON) {
        // If context.json is missing, it is not created here; only an existing file is refreshed.
        File jsonFile = new File(mSessionDirectory, "context.json");
        if (!jsonFile.exists()) {
            Log.v("EventChunkUploader: context json doesn't exist");
            return;
        }

        try {
            Utils.saveJsonToFile(contextJSON, jsonFile, false);
        } catch (IOException e) {
            Log.v("EventChunkUploader: failed write context information to file for the first time.", e);
            // One immediate second attempt; a second failure is only logged, and the upload still
            // goes ahead.
            try {
                Utils.saveJsonToFile(contextJSON, jsonFile, false);
            } catch (IOException ex) {
                Log.v("EventChunkUploader: failed write context information to file for the second time.", ex);
            }
        }
    }

    /**
     * Files are kept only on DoNext, so the next pass re-reads and resends them; Succeeded and
     * Failed both discard them.
     */
    private void handleResult(UploadResult result, boolean hasBackgroundEvent, JSONObject eventChunkJSON, File[] eventFiles) {
        switch (result) {
            case Succeeded:
                // Extras are checked in the JSON that was actually sent, so the flag is set only
                // when the server received them.
                JSONObject contextJSON = eventChunkJSON.optJSONObject("context");
                if (contextJSON != null && contextJSON.has("extras")) {
                    mIsSentExtras = true;
                }
            // Succeeded has no break, so it falls through into this branch and the sent files are
            // deleted the same way as on failure.
            case Failed:
                // A chunk with background events gets one final attempt: the loop stops and the
                // whole session directory is removed, whatever the result.
                if (hasBackgroundEvent) {
                    setIsKeepUploading(false);
                    Utils.deleteFile(mSessionDirectory);
                    return;
                } else {
                    // Otherwise only the files in this chunk are removed, and the loop continues
                    // with any newer files.
                    for (File eventFile : eventFiles) {
                        Utils.deleteFile(eventFile);
                    }
                }
                break;
            // Foreground chunks retry without limit; only background chunks count against the
            // retry cap.
            case DoNext:
                if (hasBackgroundEvent) {
                    Log.v("EventChunkUploader: retry count " + mRetryCount);
                    if (mRetryCount <= BACKGROUND_MAX_RETRY_COUNT) {
                        Log.v("EventChunkUploader: will retry");
                        mRetryCount++;
                    } else {
                        Log.v("EventChunkUploader: reached max retry count.");
                        setIsKeepUploading(false);
                    }
                }
                break;
        }
    }

    /**
     * Uploads and returns its status.
     * @param params Events data as string. It should be a JSONObject in JSON format.
     *               This will be uploaded directly so please set the right data.
     * @return The result of uploading.
     *         If an exception occurred while uploading, returns DoNext.
     */
    private UploadResult upload(String params) {
        Log.v("EventChunkUploader: start uploading.");
        Response response;
        try {
            ResponsiveURLRequest r = new ResponsiveURLRequest();
            // When deflate fails, buildPostRequestForBinary returns null and a plain JSON request
            // is sent; the third argument is true only for the binary body.
            if (Config.isAllowDataCompression()) {
                Request request = buildPostRequestForBinary(params);
                if (request == null) {
                    request = buildPostRequest(params);
                    response = r.performRequestWithTimeout(request, TIMEOUT_MILLS, false);
                } else {
                    response = r.performRequestWithTimeout(request, TIMEOUT_MILLS, true);
                }
            } else {
                response = r.performRequestWithTimeout(buildPostRequest(params), TIMEOUT_MILLS, false);
            }
        } catch (IOException | IllegalStateException e) {
            Log.v("EventChunkUploader: get IOException or IllegalStateException error, will retry", e);
            return UploadResult.DoNext;
        }

        if (response == null) {
            Log.v("EventChunkUploader: response is null");
            return UploadResult.DoNext;
        }

        int status = response.getStatus();

        // This check runs before the 4xx branch so that 429 is retried instead of dropped.
        if (needRetry(status)) {
            Log.v("EventChunkUploader: failed to upload. will retry. status code: " + status);
            return UploadResult.DoNext;
        }

        // Apart from 429, a 4xx status means the server rejected the data, so Failed discards it;
        // statuses outside these ranges (such as 3xx) are retried.
        if (status >= 200 && status < 300) {
            Log.v("EventChunkUploader: succeeded to upload");
            return UploadResult.Succeeded;
        } else if (status >= 400 && status < 500) {
            Log.v("EventChunkUploader: failed to upload. status code: " + status);
            return UploadResult.Failed;
        } else {
            Log.v("returned invalid status: " + status);
            return UploadResult.DoNext;
        }
    }

    /**
     * A new map is built for each request, so the token is read from Config at send time.
     */
    private Map<String, String> buildRequestHeader() {
        return new HashMap<String, String>() {
            {
                put("X-Repro-SDK-Token", Config.getToken());
            }
        };
    }

    /**
     * Content-Encoding: deflate matches the compressed body set in buildPostRequestForBinary.
     */
    private Map<String, String> buildRequestHeaderForBinary() {
        return new HashMap<String, String>() {
            {
                put("X-Repro-SDK-Token", Config.getToken());
                put("Content-Encoding", "deflate");
            }
        };
    }

    /**
     * The content type stays application/json for both bodies; compression is signalled separately
     * by the encoding header.
     */
    private Map<String, String> buildRequestProperty() {
        return new HashMap<String, String>() {
            {
                put("Content-Type", "application/json");
            }
        };
    }

    /**
     * Builds Request object for POST.
     *
     * @param params request body
     * @return URLRequest object to perform http post request.
     */
    private Request buildPostRequest(String params) {
        return new Request.Builder(Request.HttpMethod.POST, Config.env.getEventChunkUrl())
                .setHeaders(buildRequestHeader())
                .setRequestProperties(buildRequestProperty())
                .setRequestBody(params)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();
    }

    /**
     * Returns null only when Compressor.deflate returns null, which tells upload() to fall back to
     * plain text.
     */
    private Request buildPostRequestForBinary(String params) {
        byte[] binary = Compressor.deflate(params);
        if (binary == null) {
            Log.v("Failed to compress the data. Will upload in plain text.");
            // binary being null indicates deflate failed.
            return null;
        }

        // The query parameter marks the compression method in addition to the Content-Encoding
        // header.
        return new Request.Builder(Request.HttpMethod.POST,
                Config.env.getEventChunkUrl() + "?compression-method=deflate")
                .setHeaders(buildRequestHeaderForBinary())
                .setRequestProperties(buildRequestProperty())
                .setBinaryRequestBody(binary)
                .setConnectionTimeout(TIMEOUT_MILLS)
                .setReadTimeout(TIMEOUT_MILLS)
                .build();
    }

    /**
     * Adds only the sub-SDK values that are non-null; if all four are null, no extras key is added
     * and mIsSentExtras never becomes true. On a JSONException the error is logged and the context
     * is sent without extras.
     */
    private void putExtras(JSONObject contextJSON) {
        try {
            JSONObject extras = new JSONObject();
            String platformName = SubSDKUtils.getPlatform();
            if (platformName != null) {
                extras.put(SubSDKUtils.SUB_SDK_PLATFORM_NAME_KEY, platformName);
            }
            String platformVersion = SubSDKUtils.getPlatformVersion();
            if (platformVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_PLATFORM_VERSION_KEY, platformVersion);
            }
            String bridgeVersion = SubSDKUtils.getBridgeVersion();
            if (bridgeVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_BRIDGE_VERSION_KEY, bridgeVersion);
            }
            String runtimeVersion = SubSDKUtils.getRuntimeVersion();
            if (runtimeVersion != null) {
                extras.put(SubSDKUtils.SUB_SDK_RUNTIME_VERSION_KEY, runtimeVersion);
            }
            if (extras.length() == 0) {
                return;
            }
            contextJSON.put("extras", extras);
        } catch (JSONException e) {
            Log.e("EventChunkUploader#putExtras: Failed to put extras into the context. " + e.getMessage());
        }
    }

    /**
     * True for 429 and for any status from 500 to 599.
     */
    private boolean needRetry(int status) {
        return status == 429 ||
                status >= 500 && status < 600;
    }

    /**
     * DoNext means keep the files and try again on the next pass.
     */
    enum UploadResult {
        Succeeded,
        Failed,
        DoNext
    }
}
