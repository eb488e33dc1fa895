/*
 * Strips leading and trailing runs of spaces, newlines, carriage returns and tabs from a custom
 * event name or user profile key. It applies two anchored patterns in turn and logs a warning
 * naming the target type whenever a pass removes anything.
 */
package io.repro.android.util;

import io.repro.android.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The util class to remove whitespaces of string
 */
public final class WhitespaceRemover {

    public enum TargetType {
        CustomEventName,
        UserProfileKey
    }

    /**
     * The regex engine reads these escapes as newline, carriage return and tab inside the
     * character class. Other Unicode whitespace, such as full-width spaces, is kept.
     */
    private static final String WHITE_SPACE_LISTS = " \\n\\r\\t";
    private static final Pattern LEADING_WHITE_SPACE_PATTERN = Pattern.compile("^[" + WHITE_SPACE_LISTS + "]+");
    private static final Pattern TRAILING_WHITE_SPACE_PATTERN = Pattern.compile("[" + WHITE_SPACE_LISTS + "]+$");

    private WhitespaceRemover() {
    }

    /**
     * Returns null if either argument is null. For example, "\t ab \n" becomes "ab" with two
     * warnings. "   " is emptied by the leading pass, so the trailing pass finds nothing and the
     * result is "".
     */
    public static String remove(String base, TargetType target) {
        if (base == null || target == null) {
            return null;
        }

        String ret = base;
        Matcher m1 = LEADING_WHITE_SPACE_PATTERN.matcher(base);
        if (m1.find()) {
            Log.w("Remove tabs and half width space and new lines and carriage return from the beginning of " + target.name());
            ret = m1.replaceFirst("");
        }

        // The trailing pass runs on the output of the leading pass.
        Matcher m2 = TRAILING_WHITE_SPACE_PATTERN.matcher(ret);
        if (m2.find()) {
            Log.w("Remove tabs and half width space and new lines and carriage return from the end of " + target.name());
            ret = m2.replaceFirst("");
        }

        return ret;
    }

}
