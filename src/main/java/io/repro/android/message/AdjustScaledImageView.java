/*
 * Measures the view from its drawable's intrinsic size. It first scales the image to the offered
 * width and, if the result is taller than a bounded height, rescales it to that height instead.
 * The measured size is set to the result.
 */
package io.repro.android.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.repro.android.util.ImageUtils;

/**
 * An image view that scales its image to the width it is given, keeping the image's aspect ratio, and to the height
 * it is given when the image would be taller.
 */
public class AdjustScaledImageView extends ImageView {

    public AdjustScaledImageView(Context context) {
        super(context);
    }

    public AdjustScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Falls back to ImageView's own measuring when there is no image, no intrinsic size (a
        // ColorDrawable reports -1) or no width to fit.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || width <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        ImageUtils.Bounds image = new ImageUtils.Bounds(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        ImageUtils.Bounds scaled = ImageUtils.calculateScaledBounds(image, new ImageUtils.Bounds(width, height),
                ImageUtils.BoundsScaleOptions.FIT_TO_WIDTH_SCALE);
        // An UNSPECIFIED or zero height sets no limit; e.g. if fitting to the width gives 400x200
        // under a 150-pixel limit, the image is refit to the height.
        if (height > 0 && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && scaled.getHeight() > height) {
            scaled = ImageUtils.calculateScaledBounds(image, new ImageUtils.Bounds(width, height),
                    ImageUtils.BoundsScaleOptions.FIT_TO_HEIGHT_SCALE);
        }
        setMeasuredDimension(scaled.getWidth(), scaled.getHeight());
    }
}
