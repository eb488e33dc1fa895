/*
 * Size helpers for laying out images. Bounds is a width and height pair that only counts as usable
 * when both are positive. calculateScaledBounds resizes a source Bounds to match one dimension of
 * a target while keeping the aspect ratio. getPixelFromDip converts density-independent units to
 * pixels, and isLargeDisplay tests the default display's pixel width.
 */
package io.repro.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import io.repro.android.Assert;

public class ImageUtils {
    public enum BoundsScaleOptions {
        FIT_TO_WIDTH_SCALE, FIT_TO_HEIGHT_SCALE
    }

    /**
     * Width and height pair; no setters are shown, so a value keeps its size after construction.
     */
    public static class Bounds {
        private int mWidth;
        private int mHeight;

        public Bounds(int width, int height) {
            this.mWidth = width;
            this.mHeight = height;
        }

        public int getWidth() {
            return this.mWidth;
        }

        public int getHeight() {
            return this.mHeight;
        }

        @Override
        public String toString() {
            return "mWidth: " + mWidth + " mHeight: " + mHeight;
        }

        /**
         * Both sides must be strictly positive; a zero or negative side makes the bounds unusable
         * for scaling, where it would cause a division by zero.
         */
        public boolean isValid() {
            return mHeight > 0 && mWidth > 0;
        }

        static Bounds createInvalidBounds() {
            return new Bounds(0, 0);
        }
    }

    public static int getPixelFromDip(Context c, int dipSize) {
        final Resources resources = c.getResources();
        // Multiplies by the screen density and rounds to the nearest pixel: 16 dip at density 1.5
        // gives 24.0, so 24.
        final float px = dipSize * resources.getDisplayMetrics().density;
        return Math.round(px);
    }


    /**
     * Keeps the source aspect ratio while matching one target side. For FIT_TO_HEIGHT_SCALE,
     * source 400x300 with target height 600 gives scale 2.0 and result 800x600. A null
     * scaleOptions throws NullPointerException at the switch.
     */
    public static Bounds calculateScaledBounds(Bounds sourceBounds, Bounds targetBounds, BoundsScaleOptions scaleOptions) {
        Bounds scaledBounds;
        switch (scaleOptions) {
            case FIT_TO_HEIGHT_SCALE: {
                // calculate fit to height
                if (!sourceBounds.isValid() || !targetBounds.isValid()) {
                    Assert.assertFailed("bounds for calculation were not valid");
                    // Returns the input unchanged instead of a scaled result.
                    return sourceBounds;
                }
                // The float cast avoids integer division; otherwise a target height of 300 over a
                // source height of 400 would give a scale of 0 instead of 0.75.
                float scale = targetBounds.getHeight()/(float)sourceBounds.getHeight();
                // The int cast truncates, so a width of 333.33 becomes 333.
                int scaledWidth = (int)(sourceBounds.getWidth() * scale);
                scaledBounds = new Bounds(scaledWidth, targetBounds.getHeight());
                break;
            }
            case FIT_TO_WIDTH_SCALE: {
                // calculate fit to width
                if (!sourceBounds.isValid() || !targetBounds.isValid()) {
                    Assert.assertFailed("bounds for calculation were not valid");
                    return sourceBounds;
                }
                float scale = targetBounds.getWidth()/(float)sourceBounds.getWidth();
                int scaledHeight = (int)(sourceBounds.getHeight() * scale);
                scaledBounds = new Bounds(targetBounds.getWidth(), scaledHeight);
                break;
            }
            default:
                // Reached by no current enum value; yields 0x0 bounds, which isValid rejects.
                scaledBounds = Bounds.createInvalidBounds();
                break;
        }
        return scaledBounds;
    }

    public static boolean isLargeDisplay(Context context){
        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // Compares the default display's width in pixels against 720; 720 itself counts as large.
        return getDisplayWidth(windowManager.getDefaultDisplay()) >= 720;
    }

    private static int getDisplayWidth(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
