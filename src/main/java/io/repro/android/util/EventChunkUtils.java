package io.repro.android.util;

import io.repro.android.Utils;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventChunkUtils {

    private EventChunkUtils() {
    }

    /**
     * apply a time offset to an ISO8601 date string
     *
     * @param dateStr ISO8601 like 2017-04-18T00:00:00.000Z
     * @param offset milli second offset from GMT
     * @return ISO8601 string of the date with the offset applied, or "" if the date could not be parsed
     */
    public static String getFixedTime(String dateStr, long offset) {
        final Date date  = Utils.parseStringAsISO8601FormatDate(dateStr);
        if (date == null) {
            return "";
        }
        // The offset is added to epoch milliseconds, so an offset of 3600000 moves the instant one
        // hour later.
        return Utils.formatDateInISO8601(new Date(date.getTime() + offset));
    }

    /**
     * A method correcting UTC format ISO8601
     *
     * When the time is UTC, the correct zone offset is "Z" or "+0000".
     *
     * Dealing with the ILLEGAL format strings in order to make compatibility to
     * all the support format.
     */
    public static  String fixUTCTimeZoneInDateString(String date) {
        // Null and one-character strings are returned unchanged.
        if (date == null || date.length() < 2) {
            return date;
        }

        //make sure time zone string is "Z" or not
        if (date.endsWith(":Z")) {
            // "...00.000:Z" becomes "...00.000Z", which the next step may then change again.
            date = date.substring(0, date.length() - 2);
            date = date + "Z";
        }

        if (date.endsWith("Z")) {
            //convert "0Z" -> "1Z"
            if (date.endsWith("0Z")) {
                final String utcDate = date;
                // "2017-04-18T00:00:00.000Z" becomes "...00.001" here and gets its "Z" back below.
                // group(0) is the whole string because of the trailing (.*).
                date = date.substring(0, date.length() - 2);
                date = date + "1";

                //append "Z" time zone to the fixed string
                Pattern pattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3})(.*)");
                Matcher matcher = pattern.matcher(date);
                if (matcher.find()) {
                    date = matcher.group(0) + "Z";
                } else {
                    // not in the form with milliseconds: left as it was
                    date = utcDate;
                }
            }
        }

        return date;
    }
}
