/*
 * Opens HTTP connections with fixed timeouts, the given request method and a token header, going
 * through the configured proxy when one is set, then connects a built connection and reads its
 * whole response body as a string; call build before send.
 */
package io.repro.android.newsfeed;

import io.repro.android.Config;
import io.repro.android.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NewsFeedAPIRequestTask implements NewsFeedAPIRequestListener {
    /**
     * Timeouts are in milliseconds: one second to connect, twenty seconds to read.
     */
    private final static int CONNECT_TIMEOUT = 1000;
    private final static int READ_TIMEOUT = 20000;

    @Override
    public HttpURLConnection buildConnection(URL url, String method) throws IOException {
        HttpURLConnection connection;
        if (Config.env.getNetworkProxy() == null) {
            connection = (HttpURLConnection) url.openConnection();
        } else {
            connection = (HttpURLConnection) url.openConnection(Config.env.getNetworkProxy());
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Repro-Token", Config.getToken());
        return connection;
    }

    @Override
    public String sendRequest(HttpURLConnection connection) throws IOException {
        connection.connect();
        // The stream is closed even when reading it fails.
        try (InputStream is = connection.getInputStream()) {
            return Utils.readString(is);
        }
    }
}
