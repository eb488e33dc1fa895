/*
 * Draws a row of equal-radius dots, one per page, centred horizontally and vertically in the view.
 * The dot at the current position is opaque white and the others are white at alpha 64. Callers
 * supply the dot count and selected index through the two setters. The dot spacing and radius are
 * looked up from named dimension resources on every draw.
 */
package io.repro.android.message;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.repro.android.Utils;

public class PagerIndicatorView extends View {

    private Paint mSelectedPaint;
    private Paint mUnselectedPaint;
    private int mViewCount;
    private int mPosition;

    private static final int COLOR = 0xffffffff;

    public PagerIndicatorView(Context context) {
        super(context);
        initialize();
    }

    public PagerIndicatorView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize();
    }

    public PagerIndicatorView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initialize();
    }

    private void initialize() {
        mSelectedPaint = new Paint();
        mSelectedPaint.setStrokeWidth(1);
        mSelectedPaint.setStrokeCap(Paint.Cap.ROUND);
        mSelectedPaint.setColor(COLOR);
        mSelectedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mSelectedPaint.setAntiAlias(true);

        // Copying the selected paint keeps the stroke, cap, style and anti-aliasing identical, so
        // only the colour differs between the two paints.
        mUnselectedPaint = new Paint(mSelectedPaint);
        mUnselectedPaint.setColor(Color.argb(64, Color.red(COLOR), Color.green(COLOR), Color.blue(COLOR)));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Context context = getContext();
        final Resources resources = context.getResources();

        int paintCX, paintRadius;
        float paintCY;

        int width = getWidth();
        int height = getHeight();
        int distance = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_view_pager_indicator_distance", "dimen"));
        int radius = resources.getDimensionPixelSize(Utils.RID(context, "io_repro_android_view_pager_indicator_radius", "dimen"));

        // Spans from the first dot's centre to the last dot's centre. For example, distance 20
        // with 3 dots gives 40; width 100 then gives offset 30 and centres at 30, 50 and 70.
        int totalWidth = distance * (mViewCount - 1);
        // The division is done in integers before widening to float, so an odd remainder is
        // dropped.
        float offset = (width - totalWidth) / 2;

        paintCY = height / 2.0f;
        paintRadius = radius;
        for (int i = 0; i < mViewCount; i++) {
            paintCX = i * distance + (int)offset;
            // A position outside 0 to count minus one leaves every dot unselected.
            canvas.drawCircle(paintCX, paintCY, paintRadius, (i == mPosition) ? mSelectedPaint : mUnselectedPaint);
        }
    }

    public void setViewCount(int viewCount) {
        mViewCount = viewCount;
    }

    /**
     * Neither setter calls invalidate, so the view shows the change only when something else
     * triggers a redraw.
     */
    public void setPosition(int position) {
        mPosition = position;
    }
}
