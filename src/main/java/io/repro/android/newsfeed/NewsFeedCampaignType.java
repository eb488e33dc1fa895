package io.repro.android.newsfeed;

/**
 * The campaign type whose news feed entries are listed.
 */
public enum NewsFeedCampaignType {
    PushNotification("push_notification"),
    InAppMessage("in_app_message"),
    WebMessage("web_message"),
    All("all"),
    Unknown("unknown");

    private final String value;

    NewsFeedCampaignType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
