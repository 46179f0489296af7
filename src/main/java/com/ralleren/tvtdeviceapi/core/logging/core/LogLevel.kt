package com.ralleren.tvtdeviceapi.core.logging.core

/**
 * Log levels used by the logger implementations.
 */
enum class LogLevel {
    /**
     * Declared from least to most severe, so ordinal order follows severity.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
