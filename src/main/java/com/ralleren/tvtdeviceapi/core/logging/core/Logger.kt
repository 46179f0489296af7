package com.ralleren.tvtdeviceapi.core.logging.core

/**
 * Core logging interface that provides a clean abstraction over different logging implementations.
 */
interface Logger {
    /**
     * Logs an informational message.
     *
     * @param message The message to log
     */
    fun info(message: String)

    /**
     * Logs a debug message.
     *
     * @param message The message to log
     */
    fun debug(message: String)

    /**
     * Logs a warning message.
     *
     * @param message The message to log
     */
    fun warning(message: String)

    /**
     * Logs an error message.
     *
     * @param message The message to log
     * @param throwable Optional exception to include in the log
     */
    fun error(message: String, throwable: Throwable? = null)

    /**
     * Logs a verbose/trace message.
     *
     * @param message The message to log
     */
    fun verbose(message: String)

    /**
     * Logs a message with a specific log level.
     *
     * @param level The log level
     * @param message The message to log
     * @param throwable Optional exception to include in the log
     */
    fun log(level: LogLevel, message: String, throwable: Throwable? = null)
}
