/*
 * Panel variant that adds nothing beyond Panel's own JSON parsing and stores no colors.
 */
package io.repro.android.message.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlGroupPanel extends Panel {
    public ControlGroupPanel(JSONObject json, boolean isLargeDisplay) throws JSONException {
        // do nothing.
        super(json, isLargeDisplay);
    }
}
