package com.ralleren.tvtdeviceapi.core.threading

/**
 * CURRENT keeps the caller's thread only until the first suspension.
 */
enum class ThreadType {
    IO,             // Network and disk operations
    MAIN,           // UI
    CURRENT         // Use current thread
}
