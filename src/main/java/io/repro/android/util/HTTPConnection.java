/*
 * Sends GET, POST and PUT requests and hands each outcome to a Callback. Every public method
 * builds its connection on the caller's thread through getConnection; if that throws, onError is
 * called right away on that thread. Otherwise the body upload and the response read run as a task
 * on the one static executor that all requests share, and handleResponse turns the reply into a
 * single onSuccess or onError call on that executor's thread.
 */
package io.repro.android.util;

import io.repro.android.Assert;
import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class HTTPConnection {

    /**
     * Status reported to onError when no HTTP status is available, such as a bad URL, a failed
     * upload or a read failure; the throwable then holds the cause.
     */
    static final int HTTP_NO_RESPONSE = -1;

    public interface Callback {
        void onSuccess(InputStream is);
        /**
         * The status is the HTTP code for a non-200 reply or HTTP_NO_RESPONSE; the stream is the
         * error body or null; the throwable is null when the server did answer.
         */
        void onError(int statusCode, InputStream is, Throwable throwable);
    }

    private static ExecutorService executor = Utils.newSingleThreadExecutor("io.repro.android.util.HTTPConnection");

    public static void get(final String url, final Map<String, String> headers, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "GET", headers, false);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("HTTPConnection: establishing connection");
                // Only IOException is caught inside handleResponse, so any other exception thrown
                // here, including one from the callback, escapes into the executor thread.
                handleResponse(connection, callback);
            }
        });
    }

    public static void post(final String url, final Map<String, String> headers, final InputStream is, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "POST", headers, true);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");
                    // The caller's stream is copied in 8192-byte chunks and is not closed here;
                    // the output stream is closed before the response is read.
                    try (OutputStream os = new BufferedOutputStream(connection.getOutputStream())) {
                        byte[] data = new byte[8192];
                        int read;
                        while ((read = is.read(data)) != -1) {
                            os.write(data, 0, read);
                        }
                    }
                    handleResponse(connection, callback);

                } catch (IOException | NullPointerException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            }
        });
    }

    public static void putFile(final String url, final Map<String, String> headers, final File file, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "PUT", headers, true);
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");

                    // File.length() gives 0 for a missing file, and the FileInputStream below then
                    // throws FileNotFoundException, which goes to onError.
                    long length = file.length();
                    // Fixed-length streaming must be set before getOutputStream connects, or it
                    // throws IllegalStateException; a negative length gives
                    // IllegalArgumentException, and both are caught below.
                    connection.setFixedLengthStreamingMode(length);
                    connection.setRequestProperty("Content-Length", String.valueOf(length));
                    connection.setUseCaches(false); // Do not get from store.

                    try (OutputStream os = new BufferedOutputStream(connection.getOutputStream());
                         InputStream is = new FileInputStream(file)) {
                        byte[] data = new byte[8192];
                        int read;
                        while ((read = is.read(data)) != -1) {
                            os.write(data, 0, read);
                        }
                    }
                    handleResponse(connection, callback);

                } catch (IOException | IllegalStateException | IllegalArgumentException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            }
        });
    }

    public static void postJSONObject(final String url, final Map<String, String> headers, final JSONObject json, final Callback callback) {
        final HttpURLConnection connection;
        try {
            connection = getConnection(url, "POST", headers, true);
            connection.setRequestProperty("Content-Type", "application/json");

        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HTTPConnection: establishing connection");

                    // OutputStreamWriter uses the platform default charset to encode the JSON
                    // text.
                    try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                        writer.write(json.toString());
                        writer.flush();
                    }
                    handleResponse(connection, callback);

                } catch (IOException | NullPointerException e) {
                    callback.onError(HTTP_NO_RESPONSE, null, e);
                }
            }
        });
    }

    private static void handleResponse(HttpURLConnection connection, Callback callback) {
        try {
            final int responseCode = connection.getResponseCode();
            // Only 200 counts as success, so a 201 or 204 reply goes to onError with that status.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // the callback reads the error body, if it wants it, before it returns
                final InputStream errorStream = connection.getErrorStream();
                callback.onError(responseCode, errorStream, null);
                if (errorStream != null) {
                    try {
                        errorStream.close();
                    } catch (IOException e) {
                        Log.v("HTTPConnection: failed to close the error stream", e);
                    }
                }
            } else {
                // The success stream is not closed here; the callback owns it and must close it.
                callback.onSuccess(connection.getInputStream());
            }
        } catch (IOException e) {
            callback.onError(HTTP_NO_RESPONSE, null, e);
        }
    }

    /**
     * Connection setup does not contact the server; a malformed URL throws MalformedURLException,
     * an IOException that the public methods report at once.
     */
    private static HttpURLConnection getConnection(String url, String method, Map<String, String> headers, boolean doOutput) throws IOException {
        URL connectUrl = new URL(url);
        HttpURLConnection connection;
        // When the environment supplies a proxy, the connection is opened through it.
        if (Config.env.getNetworkProxy() == null) {
            connection = (HttpURLConnection) connectUrl.openConnection();
        } else {
            connection = (HttpURLConnection) connectUrl.openConnection(Config.env.getNetworkProxy());
        }
        connection.setRequestMethod(method);
        connection.setDoOutput(doOutput);
        // Null headers are allowed and simply add nothing.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory sslSocketFactory = SSLSocketFactory.create();
            if (sslSocketFactory != null) {
                ((HttpsURLConnection)connection).setSSLSocketFactory(sslSocketFactory);
            } else {
                // With no custom factory, the assertion is raised and the HTTPS connection keeps
                // its default socket factory.
                Assert.assertFailed("Failed to set own SSLSocketFactory");
            }
        }
        return connection;
    }

}
