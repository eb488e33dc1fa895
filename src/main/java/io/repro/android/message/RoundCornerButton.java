/*
 * Turns every background-colour call into a rounded GradientDrawable, so the button keeps the
 * colour but loses any other background it had.
 */
package io.repro.android.message;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import io.repro.android.util.ImageUtils;

/**
 * A call-to-action button whose background colour is drawn with round corners.
 */
public class RoundCornerButton extends Button {
    private static final int CORNER_RADIUS_DIP = 4;

    public RoundCornerButton(Context context) {
        super(context);
    }

    public RoundCornerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        // The 4-dip radius is converted to pixels for the screen's density by ImageUtils.
        background.setCornerRadius(ImageUtils.getPixelFromDip(getContext(), CORNER_RADIUS_DIP));
        setBackground(background);
    }
}
