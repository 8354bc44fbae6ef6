/*
 * Converts and measures date-time strings with SimpleDateFormat, and turns second counts and epoch
 * timestamps into display text. Each method that parses or formats builds its own SimpleDateFormat
 * per call, using the default locale and time zone, so no formatter is shared between calls. Empty
 * input strings are not parsed: they give back an empty string, or 0 from getTimeDiff. Parse
 * failures are logged rather than thrown.
 */
package no.qualebex.collectorpro.domain.utilities

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import no.qualebex.collectorpro.domain.logging.LogUtility
import no.qualebex.collectorpro.Config

object TimeUtility {
    private const val TAG = "TimeUtility"

    /**
     * convert an ISO date (yyyy-MM-dd'T'HH:mm:ss) to the pattern given in @param format
     */
    fun isoToDateConvertor(
        isoDate: String, format: String?
    ): String {
        if (isoDate == "") {
            return ""
        }
        // Input is always parsed with the ISO pattern from Config; only the output pattern is
        // chosen by the caller. On a ParseException the original string is returned unchanged.
        val inputFormat: DateFormat = SimpleDateFormat(Config.DATETIME_FORMAT_ISO)
        return try {
            val outputFormat = SimpleDateFormat(format)
            val date = inputFormat.parse(isoDate)

            outputFormat.format(date!!)
        } catch (e: ParseException) {
            LogUtility.e(TAG, e)
            isoDate
        }
    }

    /**
     * calculate time diff in h or m or s depends on @param returnType
     */
    fun getTimeDiff(
        timeFrom: String,
        timeTo: String,
        format: String?,
        returnType: String,
        onError: Int
    ): Long {
        // Stays 0 when either string is empty, so a blank time gives a zero difference rather than
        // onError.
        var timeDiff = 0L
        try {
            if (timeFrom != "" && timeTo != "") {
                val simpleDateFormat = SimpleDateFormat(format)
                val startDate = simpleDateFormat.parse(timeFrom)
                val endDate = simpleDateFormat.parse(timeTo)
                // Milliseconds from start to end, negative when timeTo is earlier. The integer
                // division below truncates toward zero. For example, 10:00 to 11:30 gives 90 for
                // "m" and 1 for "h", and the reverse order gives -1 for "h".
                val difference = endDate!!.time - startDate!!.time
                // returnType is matched case-insensitively; any value other than s, m or h returns
                // onError.
                if (returnType.lowercase(Locale.ROOT) == "s") {
                    timeDiff = difference / 1000
                } else if (returnType.lowercase(Locale.ROOT) == "m") {
                    timeDiff = difference / 1000 / 60
                } else if (returnType.lowercase(Locale.ROOT) == "h") {
                    timeDiff = difference / 1000 / 60 / 60
                } else {
                    timeDiff = onError.toLong()
                }
            }
        } catch (e: ParseException) {
            LogUtility.e(TAG, e)

            timeDiff = onError.toLong()
        } catch (e: NullPointerException) {
            LogUtility.e(TAG, e)
            timeDiff = onError.toLong()
        }
        return timeDiff
    }
    /**
     * subtract @param subtractMins minutes from @param date and return the changed time in the same @param format
     */
    fun subtractTime(
        date: String,
        format: String?,
        subtractMins: Int
    ): String {
        if (date == "") {
            return ""
        }
        // The calendar is set from the parsed time before the minutes are subtracted.
        val calendar = Calendar.getInstance()
        val dateFormat: DateFormat = SimpleDateFormat(format)

        try {
            val inTime = dateFormat.parse(date)
            calendar.timeInMillis = inTime!!.time
            // The subtraction adds the negated count, so a negative subtractMins moves the time
            // forward. Calendar carries over day boundaries; for example, 00:10 minus 20 gives
            // 23:50.
            calendar.add(Calendar.MINUTE, subtractMins * -1)
        } catch (e: ParseException) {
            LogUtility.e(TAG, e)
        }
        // The result is written with the same pattern used for parsing, so the output keeps the
        // input's layout.
        return dateFormat.format(calendar.time)
    }

    /**
     * format seconds to easily readable days and times
     */
    fun formatSecondsToDays(seconds: Long): String {
        // Splits the seconds into whole days, then the hours, minutes and seconds left after each
        // larger unit. For example, 90061 gives "1D : 1H : 1M : 1S".
        val days: Int = TimeUnit.SECONDS.toDays(seconds).toInt()
        val hours: Long = TimeUnit.SECONDS.toHours(seconds) -
                TimeUnit.DAYS.toHours(days.toLong())
        val minutes: Long = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.DAYS.toMinutes(days.toLong()) -
                TimeUnit.HOURS.toMinutes(hours)
        val second: Long = TimeUnit.SECONDS.toSeconds(seconds) -
                TimeUnit.DAYS.toSeconds(days.toLong()) -
                TimeUnit.HOURS.toSeconds(hours) -
                TimeUnit.MINUTES.toSeconds(minutes)

        return "${days}D : ${hours}H : ${minutes}M : ${second}S"
    }

    /**
     * format seconds to easily readable days and times
     */
    fun formatSecondsToDays(seconds: Long, format: Int): String {
        val days: Int = TimeUnit.SECONDS.toDays(seconds).toInt()
        val hours: Long = TimeUnit.SECONDS.toHours(seconds) -
                TimeUnit.DAYS.toHours(days.toLong())
        val minutes: Long = TimeUnit.SECONDS.toMinutes(seconds) -
                TimeUnit.DAYS.toMinutes(days.toLong()) -
                TimeUnit.HOURS.toMinutes(hours)
        val second: Long = TimeUnit.SECONDS.toSeconds(seconds) -
                TimeUnit.DAYS.toSeconds(days.toLong()) -
                TimeUnit.HOURS.toSeconds(hours) -
                TimeUnit.MINUTES.toSeconds(minutes)

        // Using 90061 seconds, format 2 gives "25H : 1M : 1S", format 3 gives "1501M : 1S", and
        // format 4 drops the seconds as "25H : 1M". Any other value uses the format 1 layout.
        return when (format) {
            1 -> "${days}D : ${hours}H : ${minutes}M : ${second}S"
            2 -> "${days * 24 + hours}H : ${minutes}M : ${second}S"
            3 -> "${days * 1440 + hours * 60 + minutes}M : ${second}S"
            4 -> "${days * 24 + hours}H : ${minutes}M"
            else -> "${days}D : ${hours}H : ${minutes}M : ${second}S"

        }
    }

    /**
     * timestamp is in milliseconds since the epoch and is shown in the default time zone, using
     * Config's pattern without seconds.
     */
    fun readableDateFromTimestamp(timestamp: Long): String {
        val sdf = SimpleDateFormat(Config.DATETIME_FORMAT_WITHOUT_SEC)
        return sdf.format(Date(timestamp))
    }
}
