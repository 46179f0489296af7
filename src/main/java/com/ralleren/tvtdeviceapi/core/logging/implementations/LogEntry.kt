/*
 * Immutable log record whose timestamp and threadName defaults are read when the entry is
 * constructed, so they describe the moment and thread that created it.
 */
package com.ralleren.tvtdeviceapi.core.logging.implementations

import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日志条目数据类
 * 用于UI显示和日志记录
 */
data class LogEntry(
    val timestamp: Long = System.currentTimeMillis(),
    val level: LogLevel,
    val tag: String,
    val message: String,
    val threadName: String = Thread.currentThread().name,
    val throwable: Throwable? = null
) {
    /**
     * 格式化时间戳为可读时间
     */
    fun getFormattedTime(): String {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads; it uses the default time zone, e.g. "14:03:07.042".
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(timestamp))
    }
}
