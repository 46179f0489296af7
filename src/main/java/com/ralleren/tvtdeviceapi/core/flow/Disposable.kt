package com.ralleren.tvtdeviceapi.core.flow

/**
 * Interface for disposable objects.
 * Similar to RxJava's Disposable.
 */
interface Disposable {
    /**
     * Indicates whether this object has been disposed.
     */
    val isDisposed: Boolean

    /**
     * Disposes this object, making it inactive.
     */
    fun dispose()
}
