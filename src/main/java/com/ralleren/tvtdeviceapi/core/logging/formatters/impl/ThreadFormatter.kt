/*
 * Prepends the calling thread's name in brackets, read on every format call, so output shows
 * whichever thread logs.
 */
package com.ralleren.tvtdeviceapi.core.logging.formatters.impl

import com.ralleren.tvtdeviceapi.core.logging.formatters.MessageFormatter

class ThreadFormatter : MessageFormatter {

    override fun format(message: String): String = "[${Thread.currentThread().name}] $message"

    companion object {
        @JvmStatic
        fun of() = ThreadFormatter()
    }
}
