/*
 * Turns moments given as epoch millis, "/Date(<millis>)/" strings, ISO-8601 strings with an
 * offset, or separate dd/MM/yyyy and HH:mm strings into display text, and turns local date and
 * time input into UTC ISO text. Display conversions use the device's default time zone, through
 * Joda DateTime, ZoneId.systemDefault, SimpleDateFormat or DateUtils. The formatters test isToday,
 * then isYesterday, then isCurrentWeek, so the most recent label that matches wins. The object
 * keeps no mutable state and builds its formatters on each call. On bad input some methods return
 * an empty string or false, while others throw a parse exception.
 */
package com.ixlalio.umc.utils.common.time

import android.content.Context
import android.text.format.DateUtils
import com.galvevik.vera.R
import com.galvevik.vera.grid.helper.TimeConversionHelper
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime

object TimeUtils {

    /**
     * Going back six days from now, together with today, spans seven calendar days.
     */
    private const val SEVEN_DAY_DECREMENT = -6

    fun isToday(timestamp: Long) = DateUtils.isToday(timestamp)

    /**
     * Adding one day moves a moment from yesterday into today, so DateUtils.isToday answers the
     * question.
     */
    private fun isYesterday(timestamp: Long) =
        DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS)

    fun resolveTimestamp(timestamp: Long): String {

        // Joda DateTime built from a long uses the default zone, so the fields below are local
        // wall-clock values.
        val calendar = DateTime(timestamp)
        val timeHour = calendar.hourOfDay
        val timeMinute = calendar.minuteOfHour
        val day = calendar.dayOfMonth
        val month = calendar.monthOfYear
        val year = calendar.year

        return when {
            isToday(timestamp) -> {
                val hourValue = if (timeHour < 10) "0$timeHour" else "$timeHour"
                val minuteValue = if (timeMinute < 10) "0$timeMinute" else "$timeMinute"
                "$hourValue:$minuteValue"
            }
            // The "Yesterday" label is a fixed English literal here, whereas formatTime takes its
            // labels from string resources.
            isYesterday(timestamp) -> {
                "Yesterday"
            }
            else -> {
                // Older moments print day first, so day 5 of month 3 becomes "05/03/" followed by
                // the year.
                val dayValue = if (day < 10) "0$day" else "$day"
                val monthValue = if (month < 10) "0$month" else "$month"
                "$dayValue/$monthValue/$year"
            }
        }
    }

    fun resolveTime(startTime: String): String {

        // The input format is whatever TimeConversionHelper.parseDateToMillis accepts, and only
        // its millis result is used here.
        val timeMillis = TimeConversionHelper.parseDateToMillis(startTime)
        val calendar = DateTime(timeMillis)
        val timeHour = calendar.hourOfDay
        val timeMinute = calendar.minuteOfHour

        val hourValue = if (timeHour < 10) "0$timeHour" else "$timeHour"
        val minuteValue = if (timeMinute < 10) "0$timeMinute" else "$timeMinute"

        return "$hourValue:$minuteValue"
    }

    // Expects the "/Date(<millis>)/" format
    fun resolveTimeFromDate(dateString: String): String {
        // The wrapper is stripped and the rest must be a Long, so "/Date(1000)/" yields 1000. A
        // bare number also parses, because removePrefix leaves text without the prefix unchanged.
        val validatedTimestamp = dateString.removePrefix("/Date(")
            .removeSuffix(")/")
            .toLongOrNull() ?: return ""

        // Day and month names are spelled out in English whatever the device locale is.
        val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale.ENGLISH)

        val instant = java.time.Instant.ofEpochMilli(validatedTimestamp)
        val localDateTime = instant.atZone(ZoneId.systemDefault())

        return localDateTime.format(dateFormatter)
    }

    // Expects the "/Date(<millis>)/" format
    fun resolveHHMMTimeFromDate(dateString: String): String {
        val validatedTimestamp = dateString.removePrefix("/Date(")
            .removeSuffix(")/")
            .toLongOrNull() ?: return ""

        // SimpleDateFormat uses the default time zone, so the hour is local time.
        val sdf = java.text.SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeInDate = java.util.Date(validatedTimestamp)
        return sdf.format(timeInDate)
    }

    fun resolveHHMMTimeFromApiDate(dateString: String): String {

        // Unlike resolveApiDate, this method does not catch the parse exception that a string
        // without a valid ISO offset causes.
        val offsetDateTime = OffsetDateTime.parse(dateString)

        val formatter = DateTimeFormatter.ofPattern("HH:mm")
        return offsetDateTime
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(formatter)
    }

    fun resolveApiDate(dateString: String): String {
        return try {

            val dateFormatter = DateTimeFormatter.ofPattern("EEEE, dd MMMM yyyy", Locale.ENGLISH)

            val offsetDateTime = OffsetDateTime.parse(dateString)
            offsetDateTime
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(dateFormatter)
        } catch (e: Exception) {
            ""
        }
    }

    fun resolveTimeFromMillis(startTime: Long): String {

        val calendar = DateTime(startTime)
        val timeHour = calendar.hourOfDay
        val timeMinute = calendar.minuteOfHour
        val hourValue = if (timeHour < 10) "0$timeHour" else "$timeHour"
        val minuteValue = if (timeMinute < 10) "0$timeMinute" else "$timeMinute"

        return "$hourValue:$minuteValue"
    }

    fun getDuration(durationInSeconds: Int): String {
        // Exactly 60 stays in seconds as "60s". 61 gives "1m 1s" and 125 gives "2m 5s".
        if (durationInSeconds <= 60) return "${durationInSeconds}s"

        val minutes = durationInSeconds / 60
        val seconds = durationInSeconds % 60
        return "${minutes}m ${seconds}s"
    }

    @JvmStatic
    fun isCurrentWeek(time: String): Boolean {

        val today = Calendar.getInstance()
        // time must be decimal epoch millis, or toLong throws NumberFormatException.
        val calendar = Calendar.getInstance().apply { timeInMillis = time.toLong() }

        // The cutoff keeps the current time of day six days ago, so the window is rolling rather
        // than a calendar week. Future moments also pass.
        val compareDate = today.apply { add(Calendar.DAY_OF_MONTH, SEVEN_DAY_DECREMENT) }

        return calendar >= compareDate
    }

    @JvmStatic
    fun getTimeString(seconds: Int): String {

        // Minutes are not capped at 59, so 125 gives "02:05" and 3600 gives "60:00".
        return (seconds / 60).toString().padStart(2, '0') + ":" + (seconds % 60).toString().padStart(2, '0')
    }

    private fun isSameDay(date1: Date, date2: Date): Boolean {
        // Comparing "yyyyMMdd" strings in the default zone treats two times on the same local date
        // as equal.
        val sdf = SimpleDateFormat("yyyyMMdd", Locale.getDefault())
        val d1 = sdf.format(date1)
        val d2 = sdf.format(date2)
        return d1 == d2
    }

    fun formatTime(context: Context, milliseconds: Long): String {
        val date = Date(milliseconds)
        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())

        val currentDay = dayFormat.format(date)
        val today = Date()

        return when {
            isToday(milliseconds) ->
                "${context.getString(R.string.today)} ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)}"

            isYesterday(milliseconds) ->
                "${context.getString(R.string.yesterday)} ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)}"

            // Today and yesterday are matched first, so this weekday branch covers two to six days
            // ago and future moments.
            isCurrentWeek(milliseconds.toString()) ->
                "$currentDay ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)}"

            else ->
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date)
        }
    }

    fun toUtcIso(dateStr: String, timeStr: String): String {

        val localDateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())
        val localTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

        // Both strings must match their patterns exactly, or DateTimeParseException is thrown.
        val localDate = LocalDate.parse(dateStr, localDateFormatter)
        val localTime = LocalTime.parse(timeStr, localTimeFormatter)
        val localDateTime = LocalDateTime.of(localDate, localTime)


        // The date and time are read as wall-clock time in the device zone.
        val zonedDateTime = localDateTime.atZone(ZoneId.systemDefault())

        val utcDateTime = zonedDateTime.withZoneSameInstant(ZoneId.of("UTC"))

        // With the UTC zone the offset prints as "Z", so 10:30 entered in a +02:00 zone gives
        // 08:30 followed by Z.
        return utcDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    fun fromUtcIsoToLocal(isoUtc: String?): String {
        if (isoUtc.isNullOrBlank()) return ""

        // ISO_DATE_TIME needs an offset or zone in the text for ZonedDateTime. A non-blank string
        // without one throws.
        val instant = ZonedDateTime
            .parse(isoUtc, DateTimeFormatter.ISO_DATE_TIME)
            .withZoneSameInstant(ZoneId.systemDefault())

        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.getDefault())
        return instant.format(fmt)
    }

    fun fromUtcIsoToLocalTime(isoUtc: String?): String {
        if (isoUtc.isNullOrBlank()) return ""
        val instant = ZonedDateTime
            .parse(isoUtc, DateTimeFormatter.ISO_DATE_TIME)
            .withZoneSameInstant(ZoneId.systemDefault())
        val fmt = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
        return instant.format(fmt)
    }

    fun fromUtcIsoToLocalDate(isoUtc: String?): String {
        if (isoUtc.isNullOrBlank()) return ""
        val instant = ZonedDateTime
            .parse(isoUtc, DateTimeFormatter.ISO_DATE_TIME)
            .withZoneSameInstant(ZoneId.systemDefault())
        val fmt = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.getDefault())
        return instant.format(fmt)
    }

    fun isFutureDateTime(input: String): Boolean {
        return try {
            val formatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
            val inputTime = OffsetDateTime.parse(input, formatter)
            // isAfter compares instants, so the input's own offset does not change the result.
            inputTime.isAfter(OffsetDateTime.now(ZoneOffset.UTC))
        } catch (e: Exception) {
            // Unparseable input counts as not in the future.
            false
        }
    }

    fun getMillisecondsFromZonedSting(zonedTimeStr: String): Long {

        // A malformed string throws DateTimeParseException.
        val zonedDateTime = zonedTimeStr.let { ZonedDateTime.parse(it, DateTimeFormatter.ISO_DATE_TIME) }
        return zonedDateTime.toInstant().toEpochMilli()
    }

    // Time 15 minutes from now, rounded up to the next quarter hour
    fun getNextValidTime(): LocalTime {
        val now = LocalTime.now().plusMinutes(15)
        // Adding 14 before integer division rounds up to a multiple of 15. For example, 10:07
        // becomes 10:22, then (22+14)/15*15 = 30, giving 10:30. Seconds are ignored.
        val minutes = (now.minute + 14) / 15 * 15
        // A rounded value of 60 carries into the hour, so 23:50 becomes 24:00, which the modulo 24
        // turns into 00:00.
        val hour = now.hour + minutes / 60
        val mins = minutes % 60
        return LocalTime.of(hour % 24, mins)
    }

    fun adjustDateIfNeeded(
        currentTimeStr: String,
        selectedTimeStr: String,
        selectedDateStr: String
    ): String {
        val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy")

        val currentTime = LocalTime.parse(currentTimeStr, timeFormatter)
        val selectedTime = LocalTime.parse(selectedTimeStr, timeFormatter)
        val selectedDate = LocalDate.parse(selectedDateStr, dateFormatter)

        // The check is strictly after 23:30, so 23:30 itself does not count as late night.
        val isLateNight = currentTime.isAfter(LocalTime.of(23, 30))
        val isPostMidnight = selectedTime == LocalTime.MIDNIGHT || selectedTime.isAfter(LocalTime.MIDNIGHT)

        return if (isLateNight && isPostMidnight) {
            // With the next-day case, 28/02 in a non-leap year becomes 01/03. In the other case
            // the input string is returned as given, without reformatting.
            selectedDate.plusDays(1).format(dateFormatter)
        } else {
            selectedDateStr
        }
    }

}
