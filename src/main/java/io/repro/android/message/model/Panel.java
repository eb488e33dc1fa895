/*
 * Reads the fields common to every in-app message panel from a JSON object: text, image URL, two
 * call-to-action buttons, close button id, service name and update time. newPanel picks the
 * concrete subclass from the message kind. Subclasses call the protected constructor first and may
 * read extra values, such as colors through parsedCustomizationColor, which falls back to a given
 * default. The color getters here return 0 and are overridden by subclasses that carry colors. The
 * image load status is the only mutable field and is read and written under the instance lock.
 */
package io.repro.android.message.model;

import io.repro.android.Assert;
import io.repro.android.Log;
import io.repro.android.Utils;
import io.repro.android.message.model.html.HtmlMessagePanel;

import java.io.Serializable;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Panel implements Serializable {

    /**
     * JSON keys for per-panel color customization, read by subclasses through
     * parsedCustomizationColor.
     */
    static final String KEY_FOR_WINDOW_BACKGROUND_COLOR = "window_bg_color";
    static final String KEY_FOR_DIALOG_BACKGROUND_COLOR = "dialog_bg_color";
    static final String KEY_FOR_TITLE_TEXT_COLOR = "header_text_color";
    static final String KEY_FOR_BODY_TEXT_COLOR = "body_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_1_TEXT_COLOR = "cta_primary_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_1_BACKGROUND_COLOR = "cta_primary_bg_color";
    static final String KEY_FOR_CALL_TO_ACTION_2_TEXT_COLOR = "cta_secondary_text_color";
    static final String KEY_FOR_CALL_TO_ACTION_2_BACKGROUND_COLOR = "cta_secondary_bg_color";

    protected static final String SERVICE_NAME_LOYN = "loyn";
    protected static final String SERVICE_NAME_SILVEREGG = "silver_egg_v2";

    public enum ImageStatus {
        NOT_LOADED, LOADED_OK, LOADED_FAILED,
    }

    private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile("(\\.[^./]+$)");

    private final String mTitle;
    private final String mBody;
    private final String mImageUrl;
    private final String mCallToAction1;
    private final String mCallToAction1Url;
    private final String mCallToAction1Event;
    private final String mCallToAction1ButtonId;
    private final String mCallToAction2;
    private final String mCallToAction2Url;
    private final String mCallToAction2Event;
    private final String mCallToAction2ButtonId;
    private final String mCloseButtonId;
    private final String mServiceName;
    private final String mUpdatedAt;

    /**
     * Starts as NOT_LOADED for each new panel; setImageStatus moves it to LOADED_OK or
     * LOADED_FAILED, and InAppMessage reads it to report the image state.
     */
    private ImageStatus mImageStatus = ImageStatus.NOT_LOADED;

    protected final boolean mIsLargeDisplay;

    /**
     * optString returns an empty string for an absent key, so a missing value shows up as length
     * 0, which is what hasValidImageUrl checks.
     */
    protected Panel(JSONObject json, boolean isLargeDisplay) throws JSONException {
        mTitle = json.optString("header");
        mBody = json.optString("body");
        mImageUrl = json.optString("image_url");
        mCallToAction1 = json.optString("cta_primary");
        mCallToAction1Url = json.optString("cta_primary_url");
        mCallToAction1Event = json.optString("cta_primary_event");
        mCallToAction1ButtonId = json.optString("cta_primary_button_id", "");
        mCallToAction2 = json.optString("cta_secondary");
        mCallToAction2Url = json.optString("cta_secondary_url");
        mCallToAction2Event = json.optString("cta_secondary_event");
        mCallToAction2ButtonId = json.optString("cta_secondary_button_id", "");
        mCloseButtonId = json.optString("close_button_id", "");
        mServiceName = json.optString("service_name", "");
        mUpdatedAt = json.optString("updated_at", "");
        mIsLargeDisplay = isLargeDisplay;
    }

    /**
     * Each Kind value maps to one subclass, so the default branch is reached only for a kind not
     * listed here. messageId is passed on only to HTML panels.
     */
    static Panel newPanel(JSONObject json, InAppMessage.Kind kind, boolean isLargeDisplay, String messageId) throws JSONException, IllegalArgumentException {
        switch (kind) {
            case BANNER:
                return new BannerPanel(json, isLargeDisplay);
            case OVERLAY:
                return new OverlayPanel(json, isLargeDisplay);
            case DIALOG:
                return new DialogPanel(json, isLargeDisplay);
            case DIALOG_IMAGE_ONLY:
                return new DialogImageOnlyPanel(json, isLargeDisplay);
            case CONTROL_GROUP:
                return new ControlGroupPanel(json, isLargeDisplay);
            case HTML:
                return new HtmlMessagePanel(json, isLargeDisplay, messageId);
            default:
                throw new IllegalArgumentException("message: kind value should be in banner, overlay, dialog, dialog_image_only");
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Both accessors lock on the panel, so a status written on one thread is seen by readers on
     * another.
     */
    public synchronized ImageStatus getImageStatus() {
        return mImageStatus;
    }

    public synchronized void setImageStatus(ImageStatus status) {
        mImageStatus = status;
    }

    public String getCallToAction1() {
        return mCallToAction1;
    }

    public String getCallToAction1Url() {
        return mCallToAction1Url;
    }

    public String getCallToAction1Event() {
        return mCallToAction1Event;
    }

    public String getCallToAction1ButtonId() {
        return mCallToAction1ButtonId;
    }

    public String getCallToAction2() {
        return mCallToAction2;
    }

    public String getCallToAction2Url() {
        return mCallToAction2Url;
    }

    public String getCallToAction2Event() {
        return mCallToAction2Event;
    }

    public String getCallToAction2ButtonId() {
        return mCallToAction2ButtonId;
    }

    public String getCloseButtonId() {
        return mCloseButtonId;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Returns whatever Utils.parseStringAsISO8601FormatDate gives for the stored text, which is
     * empty when updated_at was absent.
     */
    public Date getUpdatedAtAsDate() {
        return Utils.parseStringAsISO8601FormatDate(mUpdatedAt);
    }

    public boolean isSilverEggMessage() {
        return SERVICE_NAME_SILVEREGG.equals(mServiceName);
    }

    protected boolean isLoynMessage() {
        return SERVICE_NAME_LOYN.equals(mServiceName);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * An absent image_url reads as an empty string, so this returns false for it.
     */
    public boolean hasValidImageUrl() {
        return getImageUrl() != null && getImageUrl().length() != 0;
    }

    /**
     * A base panel carries no colors; DialogPanel overrides this and the other color getters, and
     * kinds that do not override them get 0.
     */
    public int getWindowBackgroundColor() {
        return 0;
    }

    public int getTitleTextColor() {
        return 0;
    }

    public int getBodyTextColor() {
        return 0;
    }

    /**
     * Returns the color from Utils.parseColor when the key holds a value it parses, and
     * defaultColor otherwise.
     */
    static int parsedCustomizationColor(JSONObject json, String key, int defaultColor) {
        int color = -1;
        boolean useDefaultColor = true;
        try {
            // getString throws JSONException when the key is absent, so a missing color goes to
            // the assertion branch, while a present but malformed value only reaches the
            // NumberFormatException log.
            String colorString = json.getString(key);
            if (colorString == null) {
                throw new JSONException("The color specifying string is null.");
            }

            color = Utils.parseColor(colorString);
            // The flag is cleared only after parsing succeeds, so any exception above leaves it
            // set and the default is used; for example, a missing window_bg_color in a DialogPanel
            // yields its partly transparent black default.
            useDefaultColor = false;
        } catch (JSONException e) {
            Assert.assertFailed("Use default color for because color format of '" + key + "' key was something wrong." + e.getMessage());
        } catch (NumberFormatException e) {
            Log.v("Use default color for because color format of '" + key + "' key was something wrong. " + e.getMessage());
        }

        if (useDefaultColor) {
            color = defaultColor;
        }

        return color;
    }

    public int getDialogBackgroundColor() {
        return  0;
    }

    public int getCallToAction1TextColor() {
        return 0;
    }

    public int getCallToAction1BackgroundColor() {
        return 0;
    }

    public int getCallToAction2TextColor() {
        return 0;
    }

    public int getCallToAction2BackgroundColor() {
        return 0;
    }
}
