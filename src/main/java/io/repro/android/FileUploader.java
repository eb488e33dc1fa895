/*
 * Drains pending_upload on one background thread: run queues a pass that lists the directory,
 * sorts the files by name and hands each plain file to upload in turn. upload picks the URL,
 * headers and body from the file-name prefix, starts the request and blocks on a latch until the
 * callback fires, so only one request is open at a time. The callback decides whether the file is
 * deleted or left for the next pass.
 */
package io.repro.android;

import io.repro.android.util.HTTPConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * Uploads each file waiting in pending_upload to its URL, one at a time: recovered event chunks, SDK logs, crash
 * reports and legacy clips. A file is deleted once the server took it (or refused it for good, as EventChunkUploader
 * does); otherwise it waits for the next run.
 */
final class FileUploader {

    /**
     * A single thread serializes passes, so two run calls never upload the same file at once.
     */
    private static final ExecutorService sExecutor = Utils.newSingleThreadExecutor(FileUploader.class.getName());

    private FileUploader() {
    }

    static void run() {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = Utils.getPendingUploadDir();
                File[] files = dir == null ? null : dir.listFiles();
                if (files == null) {
                    return;
                }
                // Sorting by name groups files by prefix; for names that carry a yyyyMMddHHmmssSSS
                // time, as log and crash-report files do, it also puts them oldest first.
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile()) {
                        upload(file);
                    }
                }
            }
        });
    }

    private static void upload(final File file) {
        final String name = file.getName();
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-Repro-SDK-Token", Config.getToken());

        final CountDownLatch done = new CountDownLatch(1);
        final HTTPConnection.Callback callback = new HTTPConnection.Callback() {
            @Override
            public void onSuccess(InputStream is) {
                Log.v("FileUploader: uploaded " + name);
                Utils.deleteFile(file);
                done.countDown();
            }

            @Override
            public void onError(int statusCode, InputStream is, Throwable throwable) {
                // Any 4xx except 429 is treated as final and the file is dropped: a 404 deletes
                // it, while 429, 503 or any other code leaves it for a later pass.
                if (statusCode >= 400 && statusCode < 500 && statusCode != 429) {
                    Log.v("FileUploader: the server refused " + name + " (" + statusCode + ")");
                    Utils.deleteFile(file);
                } else {
                    Log.v("FileUploader: failed to upload " + name + ", will retry (" + statusCode + ")");
                }
                // Counted down on every outcome so the blocked upload call can return.
                done.countDown();
            }
        };

        InputStream body = null;
        if (name.startsWith("event_chunk_")) {
            String url = Config.env.getEventChunkUrl();
            headers.put("Content-Type", "application/json");
            // Deflated chunks are flagged both in the query string and in Content-Encoding.
            if (name.endsWith(".deflate")) {
                url += "?compression-method=deflate";
                headers.put("Content-Encoding", "deflate");
            }
            try {
                body = new FileInputStream(file);
            } catch (IOException e) {
                Log.v("FileUploader: failed to read " + name, e);
                // Returns before any request is made, so the file stays and is tried again at the
                // next pass.
                return;
            }
            HTTPConnection.post(url, headers, body, callback);
        } else if (name.startsWith("log_")) {
            headers.put("Content-Type", "text/plain; charset=utf-8");
            HTTPConnection.putFile(Config.env.getLogUrl(), headers, file, callback);
        } else if (name.startsWith("crash_report_")) {
            headers.put("Content-Type", "application/json");
            HTTPConnection.putFile(Config.env.getCrashReportUrl(), headers, file, callback);
        } else if (name.startsWith("legacy_clip_")) {
            headers.put("Content-Type", "application/json");
            HTTPConnection.putFile(Config.env.getLegacyClipUrl(), headers, file, callback);
        } else {
            Log.v("FileUploader: unknown file in pending_upload: " + name);
            // An unknown file is never deleted, so it is logged again on every pass.
            return;
        }

        try {
            // Only event-chunk bodies are opened here, so only they are closed after the request
            // ends.
            done.await();
            if (body != null) {
                body.close();
            }
        } catch (InterruptedException | IOException e) {
            Log.v("FileUploader: " + e);
        }
    }
}
