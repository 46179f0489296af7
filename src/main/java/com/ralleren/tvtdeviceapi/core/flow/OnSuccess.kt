package com.ralleren.tvtdeviceapi.core.flow

/**
 * Callback for success events.
 */
interface OnSuccess<T> {
    /**
     * Kotlin lambdas cannot convert here because this is a plain interface.
     */
    fun accept(value: T)
}
