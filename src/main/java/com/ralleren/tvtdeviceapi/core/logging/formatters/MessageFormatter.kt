/*
 * Contract for turning one log message string into a decorated string.
 */
package com.ralleren.tvtdeviceapi.core.logging.formatters

interface MessageFormatter {
    fun format(message: String): String
}
