package com.ralleren.tvtdeviceapi.core.logging.decorators

import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import com.ralleren.tvtdeviceapi.core.logging.core.Logger

/**
 * Composite logger that forwards log messages to multiple underlying loggers.
 */
class CompositeLogger(
    private val loggers: List<Logger>
) : Logger {

    /**
     * Convenience constructor for varargs.
     */
    constructor(vararg loggers: Logger) : this(loggers.toList())

    override fun verbose(message: String) {
        // Loggers run in list order. An exception from one stops the loggers after it.
        loggers.forEach { it.verbose(message) }
    }

    override fun debug(message: String) {
        loggers.forEach { it.debug(message) }
    }

    override fun info(message: String) {
        loggers.forEach { it.info(message) }
    }

    override fun warning(message: String) {
        loggers.forEach { it.warning(message) }
    }

    override fun error(message: String, throwable: Throwable?) {
        loggers.forEach { it.error(message, throwable) }
    }

    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // The level goes through unchanged, not mapped to the per-level methods.
        loggers.forEach { it.log(level, message, throwable) }
    }

    /**
     * Adds another logger to the composite.
     */
    fun add(logger: Logger): CompositeLogger {
        // Returns a new composite and leaves this one unchanged, e.g. [a].add(b) gives [a, b].
        return CompositeLogger(loggers + logger)
    }

    /**
     * Removes a logger from the composite.
     */
    fun remove(logger: Logger): CompositeLogger {
        // Matches by identity, removing every occurrence of that instance but not equal copies.
        return CompositeLogger(loggers.filter { it !== logger })
    }

    /**
     * Gets all loggers in this composite.
     */
    fun getLoggers(): List<Logger> = loggers.toList()

    companion object {
        /**
         * Creates a CompositeLogger from a list.
         */
        @JvmStatic
        fun of(loggers: List<Logger>): CompositeLogger {
            return CompositeLogger(loggers)
        }

        /**
         * Creates a CompositeLogger from varargs.
         */
        @JvmStatic
        fun of(vararg loggers: Logger): CompositeLogger {
            // The spread copies the array into the vararg constructor.
            return CompositeLogger(*loggers)
        }
    }
}
