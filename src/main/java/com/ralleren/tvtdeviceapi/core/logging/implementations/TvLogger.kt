/*
 * Logger that sends messages to the TVLog library under one tag. It filters by level ordinal in
 * the same way as the Logcat logger, but defaults to WARNING. log() routes each message to the
 * matching level method, and each of those checks the filter. The throwable reaches only error(),
 * where its stack trace becomes part of the message text.
 */
package com.ralleren.tvtdeviceapi.core.logging.implementations

import com.ralleren.tvslide4droid.TVLog
import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * TV设备专用Logger实现
 *
 * 使用底层TVLog库
 */
class TvLogger(
    private val tag: String,
    private val minLogLevel: LogLevel = LogLevel.WARNING  // TV设备默认只记录WARNING及以上
) : Logger {

    /**
     * 创建TvLogger的静态工厂方法
     *
     * @param tag 日志标签
     * @param minLogLevel 最小日志级别
     * @return TvLogger 实例
     */
    companion object {
        @JvmStatic
        @JvmOverloads
        fun of(tag: String, minLogLevel: LogLevel = LogLevel.WARNING): TvLogger {
            return TvLogger(tag, minLogLevel)
        }
    }

    override fun verbose(message: String) {
        if (shouldLog(LogLevel.VERBOSE)) {
            TVLog.v(tag, message)
        }
    }

    override fun debug(message: String) {
        if (shouldLog(LogLevel.DEBUG)) {
            TVLog.d(tag, message)
        }
    }

    override fun info(message: String) {
        if (shouldLog(LogLevel.INFO)) {
            TVLog.i(tag, message)
        }
    }

    override fun warning(message: String) {
        if (shouldLog(LogLevel.WARNING)) {
            TVLog.w(tag, message)
        }
    }

    override fun error(message: String, throwable: Throwable?) {
        if (shouldLog(LogLevel.ERROR)) {
            // 将异常堆栈追加到message中
            if (throwable != null) {
                // TVLog.e is called here with a single string. The stack trace is therefore
                // appended after a newline, e.g. "boom\njava.lang.IllegalStateException: ...".
                TVLog.e(tag, "$message\n${throwable.stackTraceToString()}")
            } else {
                TVLog.e(tag, message)
            }
        }
    }

    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
        when (level) {
            LogLevel.VERBOSE -> verbose(message)
            LogLevel.DEBUG -> debug(message)
            LogLevel.INFO -> info(message)
            LogLevel.WARNING -> warning(message)
            LogLevel.ERROR -> error(message, throwable)
        }
    }

    /**
     * 检查是否应该记录该级别的日志
     *
     * @param level 日志级别
     * @return 如果应该记录返回true，否则返回false
     */
    private fun shouldLog(level: LogLevel): Boolean {
        // Uses ordinal order, so a level passes if it is minLogLevel or declared after it. With
        // the default WARNING, debug() calls never reach TVLog.
        return level.ordinal >= minLogLevel.ordinal
    }
}
