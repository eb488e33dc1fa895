/*
 * Lets callers supply how a connection is opened for a URL and method, and how its response body
 * is read.
 */
package io.repro.android.newsfeed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface NewsFeedAPIRequestListener {
    HttpURLConnection buildConnection(URL url, String method) throws IOException;
    String sendRequest(HttpURLConnection connection) throws IOException;
}
