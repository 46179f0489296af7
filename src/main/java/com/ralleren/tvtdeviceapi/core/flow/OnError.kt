package com.ralleren.tvtdeviceapi.core.flow

/**
 * Callback for error events.
 */
interface OnError {
    /**
     * This is not a fun interface, so Kotlin callers need an object expression.
     */
    fun accept(error: Throwable)
}
