package io.repro.android.message;

import android.graphics.Paint;

/**
 * Helpers for measuring and breaking text with a Paint.
 */
public class PaintUtils {

    /**
     * @param measuredWidth If measured width is needed, this contains measured width of the
     *      returned text.
     * @return Index at which the text should be broken, moved back to a blank space when possible.
     */
    public static int breakTextWithComplement(Paint paint, String text, float maxWidth, float[] measuredWidth) {
        float[] internalMeasuredWidth = new float[1];
        int result = paint.breakText(text, true, maxWidth, internalMeasuredWidth);

        // breakText() says everything fits, so its result and width are used unchanged.
        if (result < text.length()) {

            int secondBreak = -1;
            float previousMeasuredTextWidth = internalMeasuredWidth[0];
            float currentMeasuredTextWidth = 0;

            for (int i = result + 1; i <= text.length(); i++) {
                currentMeasuredTextWidth = paint.measureText(text.substring(0, i));
                if (currentMeasuredTextWidth > maxWidth) {
                    if (measuredWidth != null) {
                        // This width may be replaced below if the break moves back to a blank.
                        measuredWidth[0] = previousMeasuredTextWidth;
                    }
                    secondBreak = i - 1;
                    break;
                }
                previousMeasuredTextWidth = currentMeasuredTextWidth;
            }

            if (secondBreak == -1) {
                // The whole text fits when measured with measureText().
                if (measuredWidth != null) {
                    measuredWidth[0] = currentMeasuredTextWidth;
                }
                return text.length();
            }

            // Only reached with 0, meaning not even the first character fits.
            if (secondBreak < 1) {
                return secondBreak;
            } else {
                char c = text.charAt(secondBreak - 1);

                // A space sitting at the break point is kept on this line, so the next line does
                // not start with a blank. The reported width excludes that space.
                if (text.charAt(secondBreak) == ' ') {
                    // Already space is placed at the break point,
                    // so we don't trim.
                    return secondBreak + 1;
                }

                if (c == ' ' /*-- if the character before breakpoint is blank space --*/) {
                    return secondBreak;
                }
                // Now the character before the breakpoint is not blank space,
                // so we should trim the remaining line until reaching blank.

                if (secondBreak < 2) {
                    return secondBreak;
                }

                // The search starts at secondBreak - 2 because the character at secondBreak - 1 is
                // known not to be a blank. With "hello world" and 8 characters fitting, the blank
                // at index 5 is found and 6 is returned, giving "hello ".
                int lastBlankIndex = text.lastIndexOf(' ', secondBreak - 2);
                if (lastBlankIndex != -1) {
                    if (measuredWidth != null) {
                        measuredWidth[0] = paint.measureText(text.substring(0, lastBlankIndex + 1));
                    }
                    return lastBlankIndex + 1;
                } else {
                    // No blank before the break, so the word is cut at the width limit.
                    return secondBreak;
                }
            }
        } else {
            if (measuredWidth != null) {
                measuredWidth[0] = internalMeasuredWidth[0];
            }
            return result;
        }
    }
}
