package com.ixlalio.umc.grid.compose.utils

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.ixlalio.umc.grid.compose.viewmodel.chat.ChatMessagesListViewModel
import com.ixlalio.umc.utils.common.time.IMUtils
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.ISODateTimeFormat

/**
 * Utility object for formatting and converting time-related values.
 *
 * This class contains helper functions for working with:
 * - Epoch timestamps (milliseconds)
 * - Media durations
 * - ISO-8601 date strings
 * - UI-friendly date and time labels
 *
 * ISO dates are parsed using Joda-Time and converted to the device’s local timezone.
 */
object TimeUtils {

    /**
     * Checks whether the given timestamp falls on 'today'.
     *
     * @param timestamp Epoch timestamp in milliseconds.
     * @return True if date is today, otherwise False
     */
    fun isToday(timestamp: Long): Boolean {
        return DateUtils.isToday(timestamp)
    }

    /**
     * Checks whether the given timestamp falls onto 'yesterday'.
     *
     * @param timestamp Epoch timestamp in milliseconds.
     * @return True if date is yesterday, otherwise False
     */
    fun isYesterday(timestamp: Long): Boolean {
       // A timestamp from yesterday lands on today once one day is added.
       return DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)
    }

    /**
     * Converts milliseconds into a formatted time string.
     *
     * Examples:
     * - 125000 ms → "02:05"
     * - 3723000 ms → "01:02:03"
     *
     * @param millis Duration in milliseconds.
     * @return Formatted time (mm:ss or hh:mm:ss).
     */
    fun getMillisFormatted(millis: Int): String {

        // Hours do not wrap at 24, e.g. 90000000 ms gives "25:00:00". Negative input yields
        // negative fields.
        val hours = millis / (1000 * 60 * 60)
        val minutes = (millis % (1000 * 60 * 60)) / (1000 * 60)
        val seconds = (millis % (1000 * 60)) / 1000

        return if (hours > 0) {
            // The default locale is used, so digits may not be ASCII in some locales.
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Parses an ISO-8601 date string and converts it to local time.
     *
     * @param date ISO-8601 date string.
     * @return Time in 24-hour format (HH:mm).
     */
    fun getHoursAndMinutesInLocalTimezone(date: String?): String {
        // Null or unparsable input throws here; there is no fallback.
        return ISODateTimeFormat.dateTimeParser().parseDateTime(date)
            .toDateTime(DateTimeZone.getDefault())
            .toString(DateTimeFormat.forPattern("HH:mm"))
    }

    /**
     * Checks whether a date falls within the current calendar week.
     *
     * @param date Joda DateTime instance.
     * @return True if the date is in the current week.
     */
    private fun isThisWeek(date: DateTime): Boolean {
        // The week start follows the default locale's first day of week.
        val now = Calendar.getInstance()
        now.add(Calendar.DAY_OF_YEAR, -((now[Calendar.DAY_OF_WEEK] - now.firstDayOfWeek + 7) % 7))
        val currentYear = now[Calendar.YEAR]
        val currentWeek = now[Calendar.DAY_OF_YEAR]

        val compared = Calendar.getInstance()
        compared.timeInMillis = date.millis
        compared.add(Calendar.DAY_OF_YEAR, -((compared[Calendar.DAY_OF_WEEK] - compared.firstDayOfWeek + 7) % 7))
        val year = compared[Calendar.YEAR]
        val week = compared[Calendar.DAY_OF_YEAR]

        return currentYear == year && currentWeek == week
    }

    /**
     * Determines the appropriate UI representation for a given date.
     *
     * Rules:
     * - Today → "HH:mm"
     * - This week → Day of week (e.g. "Mon")
     * - Otherwise → "dd/MM"
     *
     * @param date ISO-8601 date string.
     * @return UI-friendly date or time string.
     */
    fun getTimeOrDate(date: String): String {
        val dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(date)
            .toDateTime(DateTimeZone.getDefault())

        val todayFormat = DateTimeFormat.forPattern("HH:mm")
        val thisWeek = DateTimeFormat.forPattern("dd/MM")
        // Despite the names, thisWeek formats "dd/MM" for older dates and mmm gives the weekday
        // abbreviation.
        val mmm = DateTimeFormat.forPattern("EEE")

        return when {
            // Today is checked first because today also counts as this week.
            DateUtils.isToday(dateTime.millis) -> dateTime.toString(todayFormat)
            isThisWeek(dateTime) -> dateTime.toString(mmm)
            else -> dateTime.toString(thisWeek)
        }
    }

    /**
     * Converts an ISO-8601 date string into epoch milliseconds.
     *
     * @param timeAt ISO-8601 date string.
     * @return Epoch timestamp in milliseconds, or null if parsing failed.
     */
    fun getTimeStampFromString(timeAt: String): Long? {
         try {
            // The offset in the string is honoured, so the millis do not depend on the device
            // zone.
            val dateTime= ISODateTimeFormat.dateTimeParser().parseDateTime(timeAt)
            return dateTime.millis
        } catch (e: Exception) {
            // Parse failures are logged and swallowed, and the function returns null.
            Log.e(ChatMessagesListViewModel.TAG, "getTimeStampFromString: ", e)
        }
        return null
    }

    fun getStringTimeFromCurrentTime(): String {
        // Six fractional digits and a literal Z. This is correct only because the clock below is
        // read in UTC.
        val formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
        return LocalDateTime.now(ZoneOffset.UTC).format(formatter)
    }

    /**
     * Converts an ISO-8601 date string into a UI-friendly date label.
     *
     * @param timeAt ISO-8601 date string.
     * @return UI-friendly date/time string or null if parsing fails.
     */
    fun resolveDateText(timeAt: String, ctx: Context): String? {
         // IMUtils.parseDate is called only when parsing succeeds; otherwise the result is null.
         val dateInMillis = getTimeStampFromString(timeAt=timeAt)
         return dateInMillis?.let {
            IMUtils.parseDate(it, ctx)
        }
    }

    fun getFormattedDateFromTimestamp(nowTimestamp: Long, timeString: String): String {
        return try {
            // timeString is a SimpleDateFormat pattern applied in the default time zone. An
            // invalid pattern returns "0".
            SimpleDateFormat(timeString).format(Date(nowTimestamp))
        } catch (e: Exception) {
            "0"
        }
    }


    private fun isSameDay(date1: Date, date2: Date): Boolean {
        // Compares calendar days in the default time zone.
        val format = SimpleDateFormat("yyyyMMdd", Locale.getDefault())

        return format.format(date1) == format.format(date2)
    }

    fun isNumeric(input: String?): Boolean {
        if (input.isNullOrEmpty()) return false

        // One leading plus sign is allowed: "+4512" is true, "12-3" false, and a lone "+" leaves
        // an empty string that counts as true.
        val cleaned = if (input.startsWith("+")) {
            input.drop(1)
        } else {
            input
        }

        // isDigit also accepts non-ASCII Unicode digits.
        return cleaned.all { it.isDigit() }
    }
}
