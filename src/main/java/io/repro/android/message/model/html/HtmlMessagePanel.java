/*
 * Describes an HTML message panel read from JSON and builds the URL its content is fetched from.
 * The constructor passes the JSON to Panel, keeps the given id, and reads an optional spec id and
 * item count. buildMessageApiURL starts from the configured HTML message API URL and appends the
 * token and id as query parameters. It then adds a service name, plus the device ID for one
 * service, according to Panel's message-kind checks.
 */
package io.repro.android.message.model.html;

import android.net.Uri;

import io.repro.android.Config;
import io.repro.android.Repro;
import io.repro.android.message.model.Panel;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlMessagePanel extends Panel implements MessageApiURL {

    private static final String URI_PARAMETER_SERVICE_NAME_KEY = "service_name";
    private static final String URI_PARAMETER_ENCODED_ID_KEY = "encoded_id";
    private static final String URI_PARAMETER_TOKEN_KEY = "token";
    private static final String URI_PARAMETER_IDFV_KEY = "idfv";

    private final String mId;
    private final String mSilverEggSpecId;
    private final String mSilverEggItemNum;

    public HtmlMessagePanel(JSONObject jsonPanel, boolean isLargeDisplay, String id) throws JSONException {
        super(jsonPanel, isLargeDisplay);
        mId = id;
        mSilverEggSpecId = jsonPanel.optString("spec_id");
        // -1 is the default when item_num is absent, and only positive counts are kept. So 0 and a
        // missing value both leave the item number null, while 5 becomes "5".
        int specItemNum = jsonPanel.optInt("item_num", -1);
        if (specItemNum > 0) {
            mSilverEggItemNum = String.valueOf(specItemNum);
        } else {
            mSilverEggItemNum = null;
        }
    }

    public String getSilverEggSpecId() {
        return mSilverEggSpecId;
    }

    public String getSilverEggItemNum() {
        return mSilverEggItemNum;
    }

    @Override
    public String buildMessageApiURL() {
        Uri.Builder uriBuilder = Uri.parse(Config.env.getHtmlMessageApiUrl())
                .buildUpon()
                .appendQueryParameter(URI_PARAMETER_TOKEN_KEY, Config.getToken())
                .appendQueryParameter(URI_PARAMETER_ENCODED_ID_KEY, mId);
        // The checks run in order, so a panel that passes the first one never gets the device ID
        // parameter.
        if (isSilverEggMessage()) {
            uriBuilder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, SERVICE_NAME_SILVEREGG);
        } else if (isLoynMessage()) {
            uriBuilder.appendQueryParameter(URI_PARAMETER_SERVICE_NAME_KEY, SERVICE_NAME_LOYN);
            uriBuilder.appendQueryParameter(URI_PARAMETER_IDFV_KEY, Repro.getDeviceID());
        }
        return uriBuilder.build().toString();
    }
}
