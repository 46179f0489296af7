package com.ralleren.tvtdeviceapi.core.logging.decorators

import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.formatters.MessageFormatter

/**
 * Logger wrapper that applies message formatters before passing to the base logger.
 *
 * You can chain multiple formatters to apply transformations sequentially.
 */
class FormattedLogger(
    private val baseLogger: Logger,
    private val formatters: List<MessageFormatter>
) : Logger {

    /**
     * Convenience constructor for varargs formatters.
     */
    constructor(baseLogger: Logger, vararg formatters: MessageFormatter) : this(baseLogger, formatters.toList())

    override fun verbose(message: String) {
        // Formatting runs on every call, before the base logger sees the message.
        baseLogger.verbose(formatMessage(message))
    }

    override fun debug(message: String) {
        baseLogger.debug(formatMessage(message))
    }

    override fun info(message: String) {
        baseLogger.info(formatMessage(message))
    }

    override fun warning(message: String) {
        baseLogger.warning(formatMessage(message))
    }

    override fun error(message: String, throwable: Throwable?) {
        // Only the message is formatted. The throwable is passed on untouched.
        baseLogger.error(formatMessage(message), throwable)
    }

    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // The level is passed through as given. Only the text is changed.
        baseLogger.log(level, formatMessage(message), throwable)
    }

    /**
     * Applies all formatters to the message in order.
     */
    private fun formatMessage(message: String): String {
        // Formatters apply left to right, each taking the previous output, e.g. [A, B] gives
        // B.format(A.format(msg)). An empty list returns the message unchanged.
        return formatters.fold(message) { msg, formatter -> formatter.format(msg) }
    }

    companion object {
        /**
         * Creates a FormattedLogger from a list of formatters.
         */
        @JvmStatic
        fun of(baseLogger: Logger, formatters: List<MessageFormatter>): FormattedLogger {
            return FormattedLogger(baseLogger, formatters)
        }

        /**
         * Creates a FormattedLogger from varargs formatters.
         */
        @JvmStatic
        fun of(baseLogger: Logger, vararg formatters: MessageFormatter): FormattedLogger {
            return FormattedLogger(baseLogger, *formatters)
        }
    }
}
