/*
 * Wraps an epoch-millisecond timestamp as an immutable value. It is created from the clock or
 * parsed from text, shifted by Timespan durations, and printed back as text. Parsing and printing
 * share one pattern and the default time zone. Equality and hashing depend only on the timestamp.
 */
package com.ralleren.tvtdeviceapi.core.type

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Moment
private constructor(
    private val timestampMs: Long
) {
    companion object {
        /**
         * Returns current time
         */
        @JvmStatic
        fun now(): Moment =
            Moment(System.currentTimeMillis())

        /**
         * Parse a string date, formated like dd/MM/yyyy HH:mm:ss.SSS
         */
        @JvmStatic
        @Throws(ParseException::class)
        fun parse(value: String): Moment {
            // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
            // Lenient parsing is left on, so day 32 of month 01 rolls over to day 1 of month 02.
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.FRANCE).apply {
                timeZone = TimeZone.getDefault()
            }
            // Text the pattern cannot read from its start throws ParseException. The elvis turns a
            // null result into IllegalArgumentException.
            val date = formatter.parse(value)
                ?: throw IllegalArgumentException("Invalid format : $value (should be dd/MM/yyyy HH:mm:ss.SSS)")

            return Moment(date.time)
        }

        @JvmStatic
        fun parseOrNull(value: String): Moment? =
            try {
                // Both exceptions parse can raise become null, so malformed text never throws
                // here.
                parse(value)
            } catch (e: ParseException) {
                null
            } catch (e: IllegalArgumentException) {
                null
            }
    }

    // A negative Timespan moves backwards: 1000 ms plus a span of -500 ms gives 500 ms.
    operator fun plus(timespan: Timespan): Moment =
        Moment(this.timestampMs + timespan.durationMs)

    operator fun minus(timespan: Timespan): Moment =
        Moment(this.timestampMs - timespan.durationMs)

    /**
     * Returns the epoch time in milliseconds
     */
    fun toEpochMillis(): Long =
        timestampMs

    /**
     * Returns the epoch time in milliseconds as a Date
     */
    fun toDate(): Date =
        Date(timestampMs)

    override fun toString(): String {
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.FRANCE).apply {
            timeZone = TimeZone.getDefault()
        }
        return formatter.format(Date(timestampMs))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Moment) return false
        return this.timestampMs == other.timestampMs
    }

    override fun hashCode(): Int {
        return this.timestampMs.hashCode()
    }
}
