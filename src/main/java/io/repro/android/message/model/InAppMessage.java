/*
 * Builds an in-app message from one JSON object: a required id, group id, kind and trigger, plus
 * an optional panels array of which only the first entry is parsed, through Panel.newPanel, into a
 * kind-specific Panel. Most query methods delegate to that single panel and treat a missing panel
 * as empty, returning false or null. The event that fired the message is attached later through
 * the setter and, like the metadata, is transient, so neither survives Java serialization.
 */
package io.repro.android.message.model;

import io.repro.android.Log;
import io.repro.android.message.model.html.MessageApiURL;
import io.repro.android.message.trigger.EventProtocol;
import io.repro.android.message.trigger.TriggerFactory;
import io.repro.android.message.trigger.TriggerProtocol;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage implements Serializable {

    public enum Kind {
        BANNER, OVERLAY, DIALOG, DIALOG_IMAGE_ONLY, CONTROL_GROUP, HTML
    }

    private final String mId;
    private final String mGroupId;
    private final Kind mKind;
    private final TriggerProtocol mTrigger;
    private final Panel mPanel;
    private final transient JSONObject mMetadata;
    private final String mCampaignContentHash;

    private transient EventProtocol triggeredBy;

    /**
     * A missing id, variant_group_id, kind or trigger makes getString or getJSONObject throw
     * JSONException, and an unknown kind string makes Kind.valueOf throw IllegalArgumentException.
     * Upper-casing with Locale.US maps, for example, "dialog_image_only" to DIALOG_IMAGE_ONLY
     * whatever the device locale.
     */
    public InAppMessage(JSONObject json, boolean isLargeDisplay) throws JSONException, IllegalArgumentException {
        mId = json.getString("id");
        mGroupId = json.getString("variant_group_id");
        mKind = Kind.valueOf(json.getString("kind").toUpperCase(Locale.US));
        mTrigger = TriggerFactory.createTriggerFrom(mId, json.getJSONObject("trigger"));
        JSONArray jsonPanels = json.optJSONArray("panels");
        // An absent or empty panels array leaves mPanel null, which isEmpty reports and each
        // panel-based query below checks for.
        if (jsonPanels == null || jsonPanels.length() == 0) {
            mPanel = null;
        } else {
            JSONObject panel = jsonPanels.getJSONObject(0);
            mPanel = Panel.newPanel(panel, mKind, isLargeDisplay, mId);
        }
        mMetadata = json.optJSONObject("metadata");
        // optString returns an empty string for an absent key, so two messages without a hash
        // compare equal in hasSameCampaignContentHash.
        mCampaignContentHash = json.optString("campaign_content_hash");
    }

    public String getId() {
        return mId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public Kind getKind() {
        return mKind;
    }

    public TriggerProtocol getTrigger() {
        return mTrigger;
    }
    
    public Panel getPanel() {
        return mPanel;
    }

    public EventProtocol getEventThatTriggeredThisMessage() {
        return triggeredBy;
    }

    public void setEventThatTriggeredThisMessage(EventProtocol triggeredBy) {
        this.triggeredBy = triggeredBy;
    }

    public String getCampaignContentHash() {
        return mCampaignContentHash;
    }

    public boolean hasSameCampaignContentHash(InAppMessage other) {
        if (other == null) {
            return false;
        }

        return getCampaignContentHash().equals(other.getCampaignContentHash());
    }

    public JSONObject getMetadata() {
        return mMetadata;
    }

    public boolean hasImage() {
        return mPanel != null && mPanel.getImageUrl() != null && mPanel.getImageUrl().length() > 0;
    }

    /**
     * With only one panel kept, "any" and "all" both reduce to that panel's status; a null panel
     * gives false here and in the next method.
     */
    public boolean hasAnyPanelWithImageStatusOK() {
        return mPanel != null && mPanel.getImageStatus() == Panel.ImageStatus.LOADED_OK;
    }

    public boolean hasAllPanelsWithImageStatusFailed() {
        return mPanel != null && mPanel.getImageStatus() == Panel.ImageStatus.LOADED_FAILED;
    }

    public boolean isEmpty() {
        return (getPanel() == null);
    }

    public boolean isHtmlMessage() {
        return (Kind.HTML == getKind());
    }

    public String getUpdatedAt() {
        if (getPanel() == null) {
            return null;
        }

        return getPanel().getUpdatedAt();
    }

    public Date getUpdatedAtAsDate() {
        if (getPanel() == null) {
            return null;
        }

        return getPanel().getUpdatedAtAsDate();
    }

    public String buildMessageApiURL() {
        if (isEmpty()) {
            Log.v("InAppMessage: this in app message has no panels.");
            return null;
        }

        // A URL is returned only for an HTML message whose panel implements MessageApiURL; every
        // other case logs and returns null.
        if (isHtmlMessage() && getPanel() instanceof MessageApiURL) {
            return ((MessageApiURL)getPanel()).buildMessageApiURL();
        }

        Log.v("InAppMessage: this in app message is not HTML Message.");
        return null;
    }
}
