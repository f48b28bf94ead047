/*
 * Turns epoch-millisecond timestamps into display strings and compares them by calendar day.
 * parseDate picks a label by how far back the time lies: today and yesterday go through DateUtils
 * relative spans, times under a week old become a weekday name, and older ones a short date in the
 * system locale. isSameDay and convertToDate use the default time zone and locale instead.
 */
package com.ixlalio.umc.utils.common.time;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class IMUtils {
    /**
     * Comes to 604,800,000 ms, which still fits in an int; it is compared against a long
     * difference.
     */
    private static final int ONE_WEEK_TIME = 7*24*3600 * 1000;
    public static String parseDate(long time, Context context) {
        Locale locale = Resources.getSystem().getConfiguration().locale;
        // Before API 33 the process-wide default locale is replaced with the system one, a side
        // effect seen by any later code relying on Locale.getDefault().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Locale.setDefault(locale);
        Calendar now = Calendar.getInstance(locale);
        Calendar timeToCheck = Calendar.getInstance(locale);
        timeToCheck.setTimeInMillis(time);
        if (now.get(Calendar.YEAR) == timeToCheck.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == timeToCheck.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == timeToCheck.get(Calendar.DATE)) { // we are checking if the message came in today
            // With day resolution the span is given in whole days, so a time earlier today is not
            // shown in hours or minutes.
            CharSequence charSequence = DateUtils.getRelativeTimeSpanString(timeToCheck.getTimeInMillis(), now.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
            return charSequence.toString();
        }
        // Matches only when both days share a month and year, so a time on the last day of the
        // previous month falls through to the week check.
        if (now.get(Calendar.YEAR) == timeToCheck.get(Calendar.YEAR)
                && now.get(Calendar.MONTH) == timeToCheck.get(Calendar.MONTH)
                && now.get(Calendar.DATE) == timeToCheck.get(Calendar.DATE) + 1) { // we are checking if the message came yesterday
            CharSequence charSequence = DateUtils.getRelativeTimeSpanString(timeToCheck.getTimeInMillis(), now.getTimeInMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_WEEKDAY);
            return charSequence.toString();
        }
        // A future time beyond today gives a negative difference and so also gets a weekday name.
        long diff = now.getTimeInMillis() - time;
        if (diff < ONE_WEEK_TIME) { // we are checking if the message came within the week
            SimpleDateFormat format = new SimpleDateFormat("EEEE", locale);
            return format.format(time);
        }

        java.text.DateFormat formatter = java.text.DateFormat.getDateInstance(DateFormat.SHORT, locale);
        return formatter.format(new Date(time));
    }
    public static boolean isSameDay(long timeOne, long timeTwo){
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeOne);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeTwo);
        return calendar1.get(Calendar.YEAR)==calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.MONTH)==calendar2.get(Calendar.MONTH)
                && calendar1.get(Calendar.DATE)==calendar2.get(Calendar.DATE);
    }
    /**
     * Built once at class load with the default locale and shared by every convertToDate call; d
     * is an unpadded day, MM and yy a two-digit month and year.
     */
    private static final SimpleDateFormat format = new SimpleDateFormat("d/MM/yy");

    public static String convertToDate(long timeMillis){
        return format.format(new Date(timeMillis));
    }
}
