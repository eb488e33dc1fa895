package io.repro.android.newsfeed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One news feed entry as the server lists it; shown and read are sent back by NewsFeedAPIRequest#updateNewsFeeds.
 */
public class NewsFeedEntry {
    public final long id;
    public boolean shown;
    public boolean read;

    public NewsFeedEntry(JSONObject json) throws JSONException {
        id = json.getLong("id");
        shown = json.optBoolean("shown");
        read = json.optBoolean("read");
    }
}
