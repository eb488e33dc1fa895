/*
 * Overlay panel model: after Panel's shared JSON parsing, it resolves seven colors into final
 * fields, each from its own key with a fixed fallback, and returns them through plain getters.
 * Both call-to-action buttons use the same text default and the same background default, so they
 * start from identical colors.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayPanel extends Panel {

    /**
     * Black at alpha 0xE0, which is 224 of 255, about 88 percent opaque.
     */
    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(0xE0, 0x00, 0x00, 0x00);
    private static final int DEFAULT_TITLE_TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Opaque light gray, slightly dimmer than the pure white title default.
     */
    private static final int DEFAULT_BODY_TEXT_COLOR = Color.argb(0xFF, 0xE0, 0xE0, 0xE0);
    private static final int DEFAULT_CALL_TO_ACTION_TEXT_COLOR = 0xFFFFFFFF;
    /**
     * Opaque dark gray, paired with the white call-to-action text default.
     */
    private static final int DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR = Color.argb(0xFF, 0x30, 0x30, 0x30);

    private final int mWindowBackgroundColor;
    private final int mTitleTextColor;
    private final int mBodyTextColor;
    private final int mCallToAction1TextColor;
    private final int mCallToAction1BackgroundColor;
    private final int mCallToAction2TextColor;
    private final int mCallToAction2BackgroundColor;

    /**
     * The super call must come first in Java, and Panel's constructor gets the same json, so any
     * JSONException it raises stops construction before any color is read.
     */
    OverlayPanel(JSONObject json, boolean isLargeDisplay) throws JSONException {
        super(json, isLargeDisplay);

        // customization
        mWindowBackgroundColor = parsedCustomizationColor(json, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
        mTitleTextColor = parsedCustomizationColor(json, KEY_FOR_TITLE_TEXT_COLOR, DEFAULT_TITLE_TEXT_COLOR);
        mBodyTextColor = parsedCustomizationColor(json, KEY_FOR_BODY_TEXT_COLOR, DEFAULT_BODY_TEXT_COLOR);
        // Call-to-action 1 and 2 pass identical defaults; only their keys differ.
        mCallToAction1TextColor = parsedCustomizationColor(json, KEY_FOR_CALL_TO_ACTION_1_TEXT_COLOR, DEFAULT_CALL_TO_ACTION_TEXT_COLOR);
        mCallToAction1BackgroundColor = parsedCustomizationColor(json,  KEY_FOR_CALL_TO_ACTION_1_BACKGROUND_COLOR, DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR);
        mCallToAction2TextColor = parsedCustomizationColor(json, KEY_FOR_CALL_TO_ACTION_2_TEXT_COLOR, DEFAULT_CALL_TO_ACTION_TEXT_COLOR);
        mCallToAction2BackgroundColor = parsedCustomizationColor(json, KEY_FOR_CALL_TO_ACTION_2_BACKGROUND_COLOR, DEFAULT_CALL_TO_ACTION_BACKGROUND_COLOR);
    }

    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }

    public int getTitleTextColor() {
        return mTitleTextColor;
    }

    public int getBodyTextColor() {
        return mBodyTextColor;
    }

    public int getCallToAction1TextColor() {
        return mCallToAction1TextColor;
    }

    public int getCallToAction1BackgroundColor() {
        return mCallToAction1BackgroundColor;
    }

    public int getCallToAction2TextColor() {
        return mCallToAction2TextColor;
    }

    public int getCallToAction2BackgroundColor() {
        return mCallToAction2BackgroundColor;
    }
}
