/*
 * Image-only dialog panel model that, after Panel's parsing, reads one window background color
 * from the JSON.
 */
package io.repro.android.message.model;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogImageOnlyPanel extends Panel {

    /**
     * Black at alpha 0xB3, which is 179 of 255, about 70 percent opaque.
     */
    private static final int DEFAULT_WINDOW_BACKGROUND_COLOR = Color.argb(0xB3, 0x00, 0x00, 0x00);

    private final int mWindowBackgroundColor;

    /**
     * Package-private, so only code in this package creates it.
     */
    DialogImageOnlyPanel(JSONObject json, boolean isLargeDisplay) throws JSONException {
        super(json, isLargeDisplay);

        // customization
        mWindowBackgroundColor = parsedCustomizationColor(json, KEY_FOR_WINDOW_BACKGROUND_COLOR, DEFAULT_WINDOW_BACKGROUND_COLOR);
    }

    public int getWindowBackgroundColor() {
        return mWindowBackgroundColor;
    }
}
