/*
 * Validates arguments, builds news feed API URLs, hands connection setup and sending to a
 * NewsFeedAPIRequestListener, then parses the JSON reply. Reads go through getNewsFeeds, which
 * issues one GET and turns each array element into a NewsFeedEntry. Writes go through
 * updateNewsFeeds, which sends one PATCH per entry carrying its shown and read flags. Both URLs
 * start from the news feed endpoint in Config.env and add the device ID. JSON and main-thread
 * failures are rethrown as RuntimeException, while IOException passes through.
 */
package io.repro.android.newsfeed;

import android.net.Uri;
import android.os.NetworkOnMainThreadException;

import io.repro.android.Config;
import io.repro.android.Log;
import io.repro.android.Repro;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedAPIRequest {
    private NewsFeedAPIRequestListener listener;
    private static final int REQUEST_LIMIT_MIN = 1;
    private static final int REQUEST_LIMIT_MAX = 200;

    public NewsFeedAPIRequest(NewsFeedAPIRequestListener listener) {
        this.listener = listener;
    }

    /**
     * Get NewsFeed from the server.
     *
     * @param limit      How many NewsFeeds you'll get.
     * @param offsetId   Offset NewsFeed ID, or null.
     * @param type       Campaign type; must not be null or NewsFeedCampaignType.Unknown.
     * @return A list of NewsFeeds. Empty if the server responds with 404.
     * @throws IOException Network error occurred.
     * @throws RuntimeException Read errors or this API is called on the main thread.
     */
    public List<NewsFeedEntry> getNewsFeeds(int limit, Long offsetId, NewsFeedCampaignType type) throws IOException, RuntimeException {
        // The range is inclusive: 1 and 200 pass, while 0 or 201 throw before any URL is built.
        if (limit < REQUEST_LIMIT_MIN || limit > REQUEST_LIMIT_MAX) {
            Log.d("Bad limit number: " + limit);
            throw new IllegalArgumentException(String.format(
                    Locale.US,
                    "Invalid argument: limit is out of range. It should be %d <= limit <= %d.",
                    REQUEST_LIMIT_MIN, REQUEST_LIMIT_MAX));
        }

        // A null offset is allowed and just leaves offset_newsfeed_id out of the URL; zero or
        // negative IDs are rejected.
        if (offsetId != null && offsetId <= 0) {
            Log.d("Bad offsetID: " + offsetId);
            throw new IllegalArgumentException("Invalid argument: offsetID");
        }

        if (type == null || type == NewsFeedCampaignType.Unknown) {
            throw new IllegalArgumentException("Invalid argument: campaignTypes");
        }

        // Declared outside the try so the IOException handler can read the status of a connection
        // that was already built.
        HttpURLConnection connection = null;
        try {
            URL url = buildGetUrl(limit, offsetId, type);
            connection = listener.buildConnection(url, "GET");
            String responseStr = listener.sendRequest(connection);
            // The body must be a JSON array whose elements are objects; anything else makes the
            // parse or getJSONObject throw JSONException.
            JSONArray responseJSON = new JSONArray(responseStr);
            List<NewsFeedEntry> newsFeedEntries = new ArrayList<>();
            for (int i = 0; i < responseJSON.length(); i++) {
                newsFeedEntries.add(new NewsFeedEntry(responseJSON.getJSONObject(i)));
            }
            return newsFeedEntries;
        } catch (IOException e) {
            if (connection != null) {
                try {
                    // A 404 status means no entries rather than an error; any other status falls
                    // through and the original exception is rethrown.
                    if (connection.getResponseCode() == 404) return new ArrayList<>();
                } catch (IOException e1) {
                    Log.d("error in getNewsFeeds(): " + e1.getMessage());
                    // If reading the status itself fails, the original exception e is rethrown,
                    // not e1.
                    throw e;
                }
            }
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw e;
        } catch (JSONException e) {
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");
        } catch (NullPointerException e) {
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");
        } catch (NetworkOnMainThreadException e) {
            Log.d("error in getNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("This API should not be called on main thread.");
        }
    }

    /**
     * Update NewsFeeds on the server.
     *
     * @param newsFeedEntries NewsFeeds to update.
     * @throws IOException Network error occurred.
     * @throws RuntimeException JSON parse error, update rejected by the server, or called on the main thread.
     */
    public void updateNewsFeeds(List<NewsFeedEntry> newsFeedEntries) throws IOException, RuntimeException {
        // Entries are patched one at a time in list order, and the first failure stops the loop.
        // Entries before it stay updated and later ones are never sent.
        try {
            for (NewsFeedEntry entry : newsFeedEntries) {
                URL url = buildPatchUrl(entry);
                HttpURLConnection connection = listener.buildConnection(url, "PATCH");
                String responseStr = listener.sendRequest(connection);
                // The reply must be an object with a boolean updated field; a missing field throws
                // JSONException.
                boolean updated = new JSONObject(responseStr).getBoolean("updated");
                if (!updated) {
                    throw new RuntimeException("Update error: The NewsFeeds might not registered on the server.");
                }
            }
        } catch (IOException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            // Unlike getNewsFeeds, a 404 gets no special handling here.
            throw e;
        } catch (JSONException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");
        } catch (NullPointerException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("Response JSON error");
        } catch (NetworkOnMainThreadException e) {
            Log.d("error in updateNewsFeeds(): " + e.getMessage());
            throw new RuntimeException("This API should not be called on main thread.");
        }
    }

    /**
     * For example, limit 20 and offset 5 give device_id, then limit=20, offset_newsfeed_id=5 and
     * campaign_type set from type.getValue().
     */
    private URL buildGetUrl(Integer limit, Long offsetId, NewsFeedCampaignType type) throws IOException {
        Uri.Builder builder = Uri.parse(Config.env.getNewsFeedsApiUrl()).buildUpon();
        builder.appendQueryParameter("device_id", Repro.getDeviceID());
        if (limit != null) {
            builder.appendQueryParameter("limit", limit.toString());
        }
        if (offsetId != null) {
            builder.appendQueryParameter("offset_newsfeed_id", offsetId.toString());
        }
        builder.appendQueryParameter("campaign_type", type.getValue());
        return new URL(builder.build().toString());
    }

    /**
     * The entry ID becomes a path segment. For example, id 42 with shown true and read false
     * yields .../42?device_id=...&shown=true&read=false.
     */
    private URL buildPatchUrl(NewsFeedEntry nf) throws IOException {
        Uri.Builder builder = Uri.parse(Config.env.getNewsFeedsApiUrl())
                .buildUpon()
                .appendPath(String.valueOf(nf.id))
                .appendQueryParameter("device_id", Repro.getDeviceID())
                .appendQueryParameter("shown", String.valueOf(nf.shown))
                .appendQueryParameter("read", String.valueOf(nf.read));
        return new URL(builder.build().toString());
    }
}
