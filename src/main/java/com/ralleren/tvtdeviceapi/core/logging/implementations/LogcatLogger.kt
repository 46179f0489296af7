/*
 * Logger that writes to Android Logcat under one fixed tag and drops messages whose level is
 * declared before minLogLevel in LogLevel. Each level method runs shouldLog itself. log() hands
 * the message to the matching level method, so both paths apply the same filter. Only the ERROR
 * branch passes the throwable on; for any other level log() discards it.
 */
package com.ralleren.tvtdeviceapi.core.logging.implementations

import android.util.Log
import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 基于Android Log的Logger实现
 *
 * 将日志输出到系统的Logcat
 * 可以通过Kotlin/Java方式调用
 */
class LogcatLogger(
    private val tag: String,
    private val minLogLevel: LogLevel = LogLevel.DEBUG
) : Logger {

    /**
     * 创建Logger的静态工厂方法
     *
     * @param tag 日志标签
     * @param minLogLevel 最小日志级别
     * @return LogcatLogger 实例
     */
    companion object {
        @JvmStatic
        @JvmOverloads
        fun of(tag: String, minLogLevel: LogLevel = LogLevel.DEBUG): LogcatLogger {
            return LogcatLogger(tag, minLogLevel)
        }
    }

    override fun verbose(message: String) {
        if (shouldLog(LogLevel.VERBOSE)) {
            Log.v(tag, message)
        }
    }

    override fun debug(message: String) {
        if (shouldLog(LogLevel.DEBUG)) {
            Log.d(tag, message)
        }
    }

    override fun info(message: String) {
        if (shouldLog(LogLevel.INFO)) {
            Log.i(tag, message)
        }
    }

    override fun warning(message: String) {
        if (shouldLog(LogLevel.WARNING)) {
            Log.w(tag, message)
        }
    }

    override fun error(message: String, throwable: Throwable?) {
        if (shouldLog(LogLevel.ERROR)) {
            // Passing the throwable to Log.e lets Logcat print its stack trace after the message.
            if (throwable != null) {
                Log.e(tag, message, throwable)
            } else {
                Log.e(tag, message)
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
        // Compares declaration order in LogLevel and lets equal levels through. With minLogLevel
        // WARNING, warning() logs, while any level declared before WARNING is skipped.
        return level.ordinal >= minLogLevel.ordinal
    }
}
