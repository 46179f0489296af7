package com.ralleren.tvtdeviceapi.core.flow

/**
 * A consumer of values, similar to RxJava's Consumer.
 */
interface RxConsumer<T> {
    /**
     * Kotlin callers implement this with an object expression, not a lambda.
     */
    fun accept(value: T)
}
