package com.ralleren.tvtdeviceapi.core.logging.formatters.impl

import com.ralleren.tvtdeviceapi.core.logging.formatters.MessageFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats log messages by prepending a timestamp based on the provided or default date pattern.
 *
 * @property pattern The date format pattern. Defaults to "HH:mm:ss.SSS".
 */
class TimestampFormatter(private val pattern: String = "HH:mm:ss.SSS") : MessageFormatter {

    /**
     * Built once per instance from pattern, so an invalid pattern throws at construction, not at
     * format time.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())

    /**
     * Formats the log message by adding the current timestamp.
     *
     * @param message The log message.
     * @return The formatted message with timestamp, e.g. [12:30:45.123] Message.
     */
    override fun format(message: String): String {
        // The time is read when format runs, so it marks formatting rather than when the event was
        // logged.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        return "[$timestamp] $message"
    }

    companion object {
        /**
         * Creates a TimestampFormatter with the default pattern ("HH:mm:ss.SSS").
         */
        @JvmStatic
        fun of(): TimestampFormatter = TimestampFormatter()

        /**
         * Creates a TimestampFormatter with a custom pattern.
         *
         * @param pattern The custom date format pattern (e.g., "yyyy-MM-dd HH:mm:ss").
         */
        @JvmStatic
        fun of(pattern: String): TimestampFormatter = TimestampFormatter(pattern)
    }
}
