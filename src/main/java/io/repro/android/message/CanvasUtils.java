/*
 * drawTextMultiLine splits the text at newlines, breaks each paragraph into lines that fit the
 * bound's width, draws them downward from the bound's top and returns the height used.
 */
package io.repro.android.message;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws text over several lines, broken at blanks where possible, within a bound.
 */
class CanvasUtils {

    static class DrawResult {
        /** The height of the lines drawn. */
        final float height;

        DrawResult(float height) {
            this.height = height;
        }
    }

    static DrawResult drawTextMultiLine(Canvas canvas, String text, RectF bound, float lineSpacingMultiplier, Paint paint) {
        if (text == null || text.isEmpty() || bound.width() <= 0) {
            return new DrawResult(0);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = (metrics.descent - metrics.ascent) * lineSpacingMultiplier;
        float y = bound.top;
        // The -1 limit keeps trailing empty paragraphs, so "a" followed by a newline draws two
        // lines, the second one blank.
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            do {
                // Takes at least one character per line, so a glyph wider than the bound still
                // advances instead of looping forever.
                int end = rest.isEmpty() ? 0 : Math.max(1, PaintUtils.breakTextWithComplement(paint, rest, bound.width(), null));
                // Ascent is negative, so subtracting it puts the baseline one ascent below y.
                canvas.drawText(rest.substring(0, end), bound.left, y - metrics.ascent, paint);
                y += lineHeight;
                rest = rest.substring(end);
            } while (!rest.isEmpty());
        }
        // The height is the line count times the line height: three lines at 20 px with a 1.5
        // multiplier give 90. The bound's bottom is never checked.
        return new DrawResult(y - bound.top);
    }
}
