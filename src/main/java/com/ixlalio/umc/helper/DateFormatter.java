/*
 * Formats epoch-millisecond timestamps, most of them passed as decimal strings, into text for
 * days, dates, times and durations, and gives start-of-day and day-length values in the default
 * time zone and locale. getDay labels a timestamp as today, yesterday or a weekday name.
 * getDateTimeWithDay and getDateTimeWithDayShortTime put that label before a time, or fall back to
 * a full numeric date, and build their date and time parts through getDate, which hands flags to
 * the Joda Android formatter. Labels and patterns come from string resources, so the methods that
 * take a Context need one that can resolve them.
 */
package com.ixlalio.umc.helper;

import android.content.Context;
import android.text.format.DateFormat;

import com.galvevik.vera.R;
import com.ixlalio.umc.utils.common.Logger;
import com.ixlalio.umc.utils.common.time.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.danlew.android.joda.DateUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class DateFormatter {

    /**
     * Pattern of a two-digit day, a two-digit month and a four-digit year, separated by dots.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy";

    /**
     * Compares two millisecond strings by calendar year and day of year in the default time zone.
     * A null or non-numeric argument makes Long.parseLong throw NumberFormatException.
     */
    public static boolean isSameDay(String date1, String date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        Date _date1 = new Date(Long.parseLong(date1));
        Date _date2 = new Date(Long.parseLong(date2));

        calendar1.setTime(_date1);
        calendar2.setTime(_date2);

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Non-numeric input throws NumberFormatException from Long.valueOf, whereas getDate returns an
     * empty string for it.
     */
    public static boolean isToday(String date){
        return DateUtils.isToday(new DateTime(Long.valueOf(date)));
    }

    /**
     * Up to and including 60 seconds the seconds-only resource is used, so 60 shows as seconds.
     * Above that, division and remainder turn 125 into 2 minutes and 5 seconds.
     */
    public static String getDuration(Context context, int seconds){
        if(seconds <= 60){
            return context.getString(R.string.duration_seconds , seconds);
        }else{
            return context.getString(R.string.duration_mins_and_seconds, seconds / 60, seconds % 60);
        }
    }

    /**
     * Gives m:ss with the seconds padded to two digits and the minutes unpadded: 7 gives "0:07",
     * 45 gives "0:45", 125 gives "2:05" and 3600 gives "60:00". Unlike getDuration, 60 falls in
     * the minutes branch and gives "1:00".
     */
    public static String getDurationOnlyNumbers(int seconds){
        if(seconds < 60){
            return seconds < 10 ? "0:0" + seconds : "0:" + seconds;
        }else{
            return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" + seconds % 60 : seconds % 60);
        }
    }

    /**
     * Null input is logged and returns an empty string. A non-numeric string throws
     * NumberFormatException, because it is parsed outside any try.
     */
    public static String getDay(Context context, String dateString){
        if (dateString == null) {
            Logger.e("datestring is null");
            return "";
        }
        String pattern = "EEEE";
        long dateMilis = Long.parseLong(dateString);
        Date date = new Date(dateMilis);

        DateTime dateTime = new DateTime(dateMilis);
        if (DateUtils.isToday(dateTime)) {
            return context.getString(R.string.today);
        } else {
            // Yesterday is found by stepping the current time back one day of year and matching
            // both year and day of year, which also works across the first of January.
            Calendar todayCalendar = Calendar.getInstance();
            todayCalendar.add(Calendar.DAY_OF_YEAR, -1);

            Calendar thatDayCalendar = Calendar.getInstance();
            thatDayCalendar.setTime(date);

            if (todayCalendar.get(Calendar.YEAR) == thatDayCalendar.get(Calendar.YEAR)
                    && todayCalendar.get(Calendar.DAY_OF_YEAR) == thatDayCalendar.get(Calendar.DAY_OF_YEAR)) {
                return context.getString(R.string.yesterday);
            } else {
                // Any other timestamp, past or future, gets only the full weekday name in the
                // default locale, with no date, even when it lies weeks away.
                return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault())
                    .print(dateMilis);
            }
        }
    }

    /**
     * getDay is evaluated on every call, though only the current-week branch uses its label.
     * Outside the current week, a numeric date with year and short time is returned instead.
     */
    public static String getDateTimeWithDayShortTime(Context context, String milis) {
        String day = getDay(context, milis);
        if (TimeUtils.isCurrentWeek(milis)) {
            return day + " " + getDate(context, milis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
        } else {
            return getDate(context, milis, DateUtils.FORMAT_NUMERIC_DATE
                         | DateUtils.FORMAT_ABBREV_TIME
                         | DateUtils.FORMAT_SHOW_DATE
                         | DateUtils.FORMAT_SHOW_YEAR
                         | DateUtils.FORMAT_SHOW_TIME);
        }
    }

    public static String getDateTimeWithDay(Context context, String milis) {
        String day = getDay(context, milis);
        // Today and yesterday are detected by comparing getDay's text with the same resource
        // strings it returns, so those labels must differ from every weekday name.
        if (day.equals(context.getString(R.string.today)) || day.equals(context.getString(R.string.yesterday))) {
            return day + " " + getDate(context, milis, DateUtils.FORMAT_SHOW_TIME);
        } else {
            // Every other day, including the rest of the current week, is shown as a numeric date
            // with year, weekday and time.
            return getDate(context, milis, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
        }
    }

    public static String getTimeDefault(Context context, String milis) {
        return getDate(context, milis, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_TIME);
    }

    public static String getTimeDateOnly(Context context, String milis) {
        return getDate(context, milis, DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String getDate(Context context, String milis, int flag) {
        if (milis == null) {
            Logger.e("datestring is null");
            return "";
        }
        long milisAsNumber;
        try {
            milisAsNumber = Long.parseLong(milis);
        } catch (NumberFormatException e) {
            Logger.d("Couldn't parse date as number" + milis);
            return "";
        }
        return DateUtils.formatDateTime(context, new DateTime(milisAsNumber), flag);
    }

    /**
     * Adds the minutes to the current local time, so a negative value gives a past time, then
     * formats it with the resource pattern through Android's DateFormat.
     */
    public static String getDateAfterTime(Context context, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, minutes);
        long milisA = calendar.getTimeInMillis();
        return DateFormat.format(context.getString(R.string.simple_day_time_format), milisA).toString();
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, each zero-padded to two digits, and
     * hours do not wrap. For example, 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60
     * = 5 seconds, that is "01:02:05".
     */
    public static String getCallDuration(long millisInput)
    {
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", (int) (millisInput / (1000*60*60)), (int) ((millisInput / (1000*60)) % 60), (int) (millisInput / 1000) % 60);
    }

    /**
     * Local midnight at the start of the current day, found by zeroing every time field of the
     * current calendar.
     */
    public static long getStartOfDayInMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds a fixed 86,400,000 ms to today's local midnight, so the result is the following
     * midnight on days that last 24 hours.
     */
    public static long getEndOfDayInMillis() {
        return getStartOfDayInMillis() + getADayInMillis();
    }

    public static long getCurrentTimeInMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long getADayInMillis() {
        // 86,400,000 fits in an int and is widened to long on return.
        return 24 * 60 * 60 * 1000;
    }

}
