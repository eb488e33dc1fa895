/*
 * Builds one HTTP request, sends it over HttpURLConnection and returns the status code and full
 * body as a Response. A Builder collects the method, URL, headers, extra request properties,
 * timeouts and a text or binary body, and build() hands them to the private constructor. execute()
 * sends the text body and executeForBinary() sends the byte body. Each first checks for a
 * validated internet network and an uninterrupted thread, then opens a connection through
 * getConnection(), reads with slurp() and closes everything through cleanup(). An HTTP error
 * status becomes a Response read from the error stream, and a lost network gives null.
 */
package io.repro.android.http.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import io.repro.android.Assert;
import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.http.response.Response;
import io.repro.android.util.SSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Request {

    public enum HttpMethod {
        GET, POST, PUT
    }

    /**
     * A null field means the option was not set, and getConnection() skips it.
     */
    private HttpMethod httpMethod;
    private String endpointURL;
    private Map<String, String> requestProperties;
    private Map<String, String> headers;
    private Integer connectionTimeout;
    private Integer readTimeout;
    /**
     * These two bodies are public, so they can be changed after build(). The execute methods read
     * them at call time.
     */
    public String requestBody;
    public byte[] binaryRequestBody;

    /**
     * Only the method and URL are required. Each setter returns the builder for chaining, and the
     * maps are kept as the same references, so later changes to them reach the request.
     */
    public static class Builder {
        private HttpMethod httpMethod;
        private String endpointURL;
        private Map<String, String> requestProperties = null;
        private Map<String, String> headers = null;
        private Integer connectionTimeout;
        private Integer readTimeout;
        private String requestBody = null;
        private byte[] binaryRequestBody = null;

        /**
         * A null method or URL fails here with IllegalArgumentException, so build() never sees
         * one.
         */
        public Builder(HttpMethod httpMethod, String endpointURL) {
            if (httpMethod == null) {
                throw new IllegalArgumentException("Request: must set Http Method");
            }
            this.httpMethod = httpMethod;
            if (endpointURL == null) {
                throw new IllegalArgumentException("Request: must set endpointURL");
            }
            this.endpointURL = endpointURL;
        }

        public Builder setRequestBody(String requestBody) {
            this.requestBody = requestBody;
            return this;
        }

        public Builder setBinaryRequestBody(byte[] binaryRequestBody) {
            this.binaryRequestBody = binaryRequestBody;
            return this;
        }

        public Builder setRequestProperties(Map<String, String> requestProperties) {
            this.requestProperties = requestProperties;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder setConnectionTimeout(Integer connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public Builder setReadTimeout(Integer readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }

    /**
     * A null builder value leaves the field null, so the null checks do not change the outcome.
     */
    private Request(Builder builder) {
        httpMethod = builder.httpMethod;
        endpointURL = builder.endpointURL;
        if (builder.requestProperties != null) {
            requestProperties = builder.requestProperties;
        }
        if (builder.headers != null) {
            headers = builder.headers;
        }
        if (builder.connectionTimeout != null) {
            connectionTimeout = builder.connectionTimeout;
        }
        if (builder.readTimeout != null) {
            readTimeout = builder.readTimeout;
        }
        requestBody = builder.requestBody;
        binaryRequestBody = builder.binaryRequestBody;
    }

    /**
     * Returns null when there is no validated network, the thread is interrupted, a
     * ClassCastException occurs or the network drops. It throws only when the connection could not
     * be created or the error status could not be read.
     */
    public Response executeForBinary() throws IOException, IllegalStateException {
        if (!isNetworkConnected()) {
            Log.v("Request: no internet connection.");
            return null;
        }
        if (Thread.currentThread().isInterrupted()) {
            Log.v("Request: requesting thread is interrupted.");
            return null;
        }
        HttpURLConnection con = null;
        InputStream in = null;
        DataOutputStream outputStream = null;
        try {
            con = getConnection();
            // A GET never sends a body, even when one is set. setDoOutput must come before
            // getOutputStream, or writing is refused.
            if (binaryRequestBody != null && httpMethod != HttpMethod.GET) {
                con.setDoOutput(true);
                outputStream = new DataOutputStream(con.getOutputStream());
                outputStream.write(binaryRequestBody, 0, binaryRequestBody.length);
                outputStream.flush();
            }
            in = con.getInputStream();
            return buildResponse(con.getResponseCode(), slurp(in));
        } catch (ClassCastException e) {
            Log.v("Request: failed to cast an event chunk as byte[].", e);
            return null;
        } catch (UnknownHostException | SocketException e) {
            Log.v("Request: failed to request due to lost network connection.", e);
            return null;
        } catch (IOException | IllegalStateException e) {
            // A null connection means getConnection() itself failed, for example on a malformed
            // URL. There is no response to read, so the exception is rethrown.
            if (con == null) {
                Log.v("Request: failed to get connection", e);
                throw e;
            }
            // The server answered with an error status: read the error body instead.
            InputStream errorStream = null;
            try {
                // For error statuses such as 404, getInputStream throws, but the response code is
                // still available. getErrorStream may be null, and slurp then gives a null body.
                int responseCode = con.getResponseCode();
                errorStream = con.getErrorStream();
                return new Response(responseCode, slurp(errorStream));
            } catch (UnknownHostException | SocketException networkError) {
                Log.v("Request: failed to request due to lost network connection.", networkError);
                return null;
            } catch (IOException responseError) {
                Log.v("Request: failed to get response code", responseError);
                throw responseError;
            } finally {
                // Only the error stream is closed here. The connection itself is disconnected by
                // the outer finally.
                cleanup(null, errorStream, null);
            }
        } finally {
            // cleanup() accepts only an OutputStreamWriter, so the DataOutputStream is closed
            // separately below.
            cleanup(con, in, null);
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.v("Failed to close DataOutputStream.", e);
                }
            }
        }
    }

    /**
     * Works like executeForBinary() but writes requestBody as text. A ClassCastException is not
     * caught here, so it reaches the caller.
     */
    public Response execute() throws IOException, IllegalStateException {
        if (!isNetworkConnected()) {
            Log.v("Request: no internet connection.");
            return null;
        }
        if (Thread.currentThread().isInterrupted()) {
            Log.v("Request: requesting thread is interrupted.");
            return null;
        }
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStreamWriter outputStream = null;
        try {
            con = getConnection();
            if (requestBody != null && httpMethod != HttpMethod.GET) {
                con.setDoOutput(true);
                // OutputStreamWriter without a charset argument encodes with the platform default
                // charset.
                outputStream = new OutputStreamWriter(con.getOutputStream());
                outputStream.write(requestBody);
                outputStream.flush();
            }
            in = con.getInputStream();
            return buildResponse(con.getResponseCode(), slurp(in));
        } catch (UnknownHostException | SocketException e) {
            Log.v("Request: failed to request due to lost network connection.", e);
            return null;
        } catch (IOException | IllegalStateException e) {
            if (con == null) {
                Log.v("Request: failed to get connection", e);
                throw e;
            }
            // The server answered with an error status: read the error body instead.
            InputStream errorStream = null;
            try {
                int responseCode = con.getResponseCode();
                errorStream = con.getErrorStream();
                return new Response(responseCode, slurp(errorStream));
            } catch (UnknownHostException | SocketException networkError) {
                Log.v("Request: failed to request due to lost network connection.", networkError);
                return null;
            } catch (IOException responseError) {
                Log.v("Request: failed to get response code", responseError);
                throw responseError;
            } finally {
                cleanup(null, errorStream, null);
            }
        } finally {
            cleanup(con, in, outputStream);
        }
    }

    /**
     * Close failures are only logged, so calling this from a finally block does not replace the
     * returned value or the exception already in flight. Null arguments are skipped.
     */
    private void cleanup(HttpURLConnection con, InputStream in, OutputStreamWriter out) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Log.v("Failed to close InputStream.", e);
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Log.v("Failed to close OutputStreamWriter.", e);
            }
        }
        if (con != null) {
            con.disconnect();
        }
    }

    /**
     * Uses the proxy from Config.env when one is set and otherwise connects directly.
     */
    private HttpURLConnection getConnection() throws IOException, IllegalStateException {
        URL url = new URL(endpointURL);
        HttpURLConnection con;
        if (Config.env.getNetworkProxy() == null) {
            con = (HttpURLConnection) url.openConnection();
        } else {
            con = (HttpURLConnection) url.openConnection(Config.env.getNetworkProxy());
        }
        con.setRequestMethod(httpMethod.name());
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Request properties are applied after the headers. setRequestProperty replaces an
        // existing value, so for a key present in both maps the request property wins.
        if (requestProperties != null) {
            for (Map.Entry<String, String> entry : requestProperties.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Negative timeouts are skipped because setConnectTimeout and setReadTimeout reject them.
        // A value of 0 means no timeout.
        if (connectionTimeout != null && connectionTimeout >= 0) {
            con.setConnectTimeout(connectionTimeout);
        }
        if (readTimeout != null && readTimeout >= 0) {
            con.setReadTimeout(readTimeout);
        }
        // Only HTTPS connections get the custom factory. If create() returns null, assertFailed is
        // called and the connection keeps its default factory.
        if (con instanceof HttpsURLConnection) {
            SSLSocketFactory factory = SSLSocketFactory.create();
            if (factory != null) {
                ((HttpsURLConnection) con).setSSLSocketFactory(factory);
            } else {
                Assert.assertFailed("Failed to set own SSLSocketFactory");
            }
        }
        return con;
    }

    /**
     * Reads the stream in 8 KiB chunks until end of stream. A 20,000-byte body takes at least
     * three reads of up to 8192 bytes each. A null stream gives null.
     */
    private byte[] slurp(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int bufSize = 1024 * 8;
        byte[] buffer = new byte[bufSize];
        int len;
        // An interrupt before or between reads returns null and discards what was already read, so
        // callers cannot tell this from a missing body.
        if (Thread.currentThread().isInterrupted()) {
            return null;
        }
        while ((len = inputStream.read(buffer, 0, bufSize)) != -1) {
            if (Thread.currentThread().isInterrupted()) {
                return null;
            }
            buf.write(buffer, 0, len);
        }
        buf.flush();
        return buf.toByteArray();
    }

    private Response buildResponse(int statusCode, byte[] response) {
        return new Response(statusCode, response);
    }

    /**
     * Reports a connection only when the active network has both the INTERNET and VALIDATED
     * capabilities. With no active network, caps is null and the result is false, and a missing
     * application context also gives false.
     */
    private boolean isNetworkConnected() {
        Context context = Utils.getApplication();
        if (context == null) {
            Log.v("Request: failed to get context");
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps the format independent of the device locale. Only the method and URL are
        // printed, never the headers or body.
        return String.format(Locale.US, "HTTP Method: '%s', URL: '%s'", httpMethod.name(), endpointURL);
    }
}
