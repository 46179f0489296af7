/*
 * Puts a fixed prefix in square brackets before each message, e.g. prefix "NET" and "up" give
 * "[NET] up".
 */
package com.ralleren.tvtdeviceapi.core.logging.formatters.impl

import com.ralleren.tvtdeviceapi.core.logging.formatters.MessageFormatter

class PrefixFormatter(private val prefix: String) : MessageFormatter {

    override fun format(message: String): String = "[$prefix] $message"

    companion object {
        @JvmStatic
        fun of(prefix: String) = PrefixFormatter(prefix)
    }
}
