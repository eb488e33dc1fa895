/*
 * Draws one string wrapped over several lines inside the view's padded area, using
 * CanvasUtils.drawTextMultiLine for both layout and painting. Setters only store values, and
 * onMeasure and onDraw each copy typeface, size and color onto the shared Paint before using it.
 * onMeasure runs the same routine on a bare Canvas to learn the text height and sizes the view
 * from it.
 */
package io.repro.android.message;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MultiLineTextView extends View {

    private Typeface typeface;
    private String text;
    /**
     * initialize sets no default, so this stays 0 until setTextSize is called.
     */
    private float textSize;
    private int textColor;
    private float lineSpacingMultiplier;
    private Paint paint;

    public MultiLineTextView(Context context) {
        super(context);
        initialize();
    }

    public MultiLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MultiLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        typeface = Typeface.DEFAULT;
        textColor = Color.BLACK;
        lineSpacingMultiplier = 1.0f;

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text != null) {
            paint.setTypeface(typeface);
            paint.setTextSize(textSize);
            paint.setColor(textColor);

            int padding_left = this.getPaddingLeft();
            int padding_top = this.getPaddingTop();
            int padding_right = this.getPaddingRight();
            int padding_bottom = this.getPaddingBottom();

            // Right reduces to width minus right padding and bottom to height minus bottom
            // padding; e.g. width 300 with left 10 and right 20 gives a box from x 10 to 280.
            final RectF textBound = new RectF(
                    padding_left,
                    padding_top,
                    padding_left + this.getWidth() - padding_left - padding_right,
                    padding_top + this.getHeight() - padding_top - padding_bottom);

            CanvasUtils.drawTextMultiLine(canvas, text, textBound, lineSpacingMultiplier, paint);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A Canvas with no bitmap, used only so the drawing routine can report the height the text
        // needs.
        final Canvas canvas = new Canvas();

        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(textColor);

        final int padding_left = this.getPaddingLeft();
        final int padding_top = this.getPaddingTop();
        final int padding_right = this.getPaddingRight();
        final int padding_bottom = this.getPaddingBottom();

        // The spec size is taken whatever the mode, so the measured width is the size the parent
        // offers.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        final RectF textBound = new RectF(
                padding_left,
                padding_top,
                padding_left + width - padding_left - padding_right,
                padding_top + height - padding_top - padding_bottom);

        final float textHeight = CanvasUtils.drawTextMultiLine(canvas, text, textBound, lineSpacingMultiplier, paint).height;
        // Padding is added back around the rounded text height; e.g. 57.6 px of text with 8 px top
        // and bottom gives 74.
        final int fillHeight = padding_top + Math.round(textHeight) + padding_bottom;

        setMeasuredDimension(width, fillHeight);
    }
}
