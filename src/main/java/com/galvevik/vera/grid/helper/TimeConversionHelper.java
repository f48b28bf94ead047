/*
 * Converts ISO-8601 timestamp strings to epoch milliseconds using Joda-Time, returning 0 for
 * empty, non-numeric-looking or unparsable input. It also formats the current UTC time as a
 * string. Log output only ever shows the first 32 characters of a rejected input.
 */
package com.galvevik.vera.grid.helper;

import android.text.TextUtils;
import android.util.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class TimeConversionHelper {

    static final String TAG = "TimeConversionHelper";

    public static long parseDateToMillis(String date) {
        if (TextUtils.isEmpty(date)) {
            return 0;
        }

        // Input whose first character is not a digit is rejected before parsing. For example,
        // "abc123" returns 0 with a warning instead of reaching the parser.
        char first = date.charAt(0);
        if (first < '0' || first > '9') {
            Log.w(TAG, "Not a date, looks like token: " + safePreview(date));
            return 0;
        }

        // Throwable is caught so that any parse failure becomes 0. Callers therefore cannot tell a
        // bad string from an empty one.
        try {
            DateTimeFormatter formatter = ISODateTimeFormat.dateTimeParser();
            return formatter.parseDateTime(date).getMillis();
        } catch (Throwable e) {
            Log.w(TAG, "Invalid date string: " + safePreview(date), e);
            return 0;
        }
    }

    public static String getCurrentTimeUTC() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        // The pattern appends a literal 'Z', which matches because the DateTime was created in
        // UTC.
        return now.toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'"));
    }

    private static String safePreview(String s) {
        if (s == null) return "null";
        // Strings longer than 32 characters are cut to 32 and followed by "...". A 40-character
        // string, for example, shows its first 32 characters only.
        return s.length() <= 32 ? s : s.substring(0, 32) + "...";
    }

}
