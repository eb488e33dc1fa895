/*
 * Banner panel model: after the shared Panel parsing of the JSON, it reads two customizable
 * colors, window background and body text, each with its own built-in fallback, and exposes them
 * through plain getters.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerPanel extends Panel {

    /**
     * Translucent dark gray: alpha 0xF2 is 242 of 255, about 95 percent opaque.
     */
    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(0xF2, 0x1C, 0x1C, 0X1C);
    private static final int DEFAULT_BODY_TEXT_COLOR = 0xFFFFFFFF;

    private final int mWindowBackgroundColor;
    private final int mBodyTextColor;

    BannerPanel(JSONObject json, boolean isLargeDisplay) throws JSONException {
        super(json, isLargeDisplay);

        // customization
        mWindowBackgroundColor = parsedCustomizationColor(json, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
        mBodyTextColor = parsedCustomizationColor(json, KEY_FOR_BODY_TEXT_COLOR, DEFAULT_BODY_TEXT_COLOR);
    }

    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }

    public int getBodyTextColor() {
        return mBodyTextColor;
    }
}
