/*
 * Logger decorator that first passes each call to baseLogger, which applies its own level filter.
 * The call is then recorded without any filtering in one list shared by every UILogger in the
 * process. That list holds at most MAX_LOGS entries and is changed only while holding listLock.
 * After each change, a copied snapshot is posted to a LiveData that UI code observes through logs.
 * Because postValue delivers on the main thread later, observers may see only the last of several
 * quick posts.
 */
package com.ralleren.tvtdeviceapi.core.logging.implementations

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.ralleren.tvtdeviceapi.core.logging.core.LogLevel
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import kotlin.jvm.JvmStatic

/**
 * UI专用Logger实现
 *
 * 将日志交给基础Logger输出，同时添加到应用的UI显示
 */
class UILogger(
    private val tag: String,
    private val baseLogger: Logger
) : Logger {

    // 将日志添加到全局日志列表
    override fun verbose(message: String) {
        // The entry is added even when baseLogger's filter drops the message, so the UI list shows
        // every level.
        baseLogger.verbose(message)
        addEntryToListAndPost(LogLevel.VERBOSE, tag, message)
    }

    override fun debug(message: String) {
        baseLogger.debug(message)
        addEntryToListAndPost(LogLevel.DEBUG, tag, message)
    }

    override fun info(message: String) {
        baseLogger.info(message)
        addEntryToListAndPost(LogLevel.INFO, tag, message)
    }

    override fun warning(message: String) {
        baseLogger.warning(message)
        addEntryToListAndPost(LogLevel.WARNING, tag, message)
    }

    override fun error(message: String, throwable: Throwable?) {
        baseLogger.error(message, throwable)
        addEntryToListAndPost(LogLevel.ERROR, tag, message, throwable)
    }

    /**
     * Unlike verbose through warning, this path also stores the throwable in the UI entry for
     * levels other than ERROR.
     */
    override fun log(level: LogLevel, message: String, throwable: Throwable?) {
        // 委托给基础日志记录器
        baseLogger.log(level, message, throwable)

        // 同时添加到UI日志
        addEntryToListAndPost(level, tag, message, throwable)
    }

    /**
     * 创建UILogger的静态工厂方法
     *
     * @param tag 日志标签
     * @param baseLogger 基础日志记录器(提供实际的日志输出)
     * @return UILogger 实例
     */
    companion object {
        private const val MAX_LOGS = 1000

        /**
         * Shared by all instances. It is read and written only inside synchronized(listLock).
         */
        private val internalLogList = mutableListOf<LogEntry>()

        private val listLock = Any()

        private val _logsLiveData = MutableLiveData<List<LogEntry>>(emptyList())

        /**
         * UI可观察的日志列表
         */
        val logs: LiveData<List<LogEntry>> = _logsLiveData

        @JvmStatic
        fun of(tag: String, baseLogger: Logger): UILogger {
            return UILogger(tag, baseLogger)
        }

        /**
         * 清空所有日志
         */
        @JvmStatic
        fun clearLogs() {
            synchronized(listLock) {
                internalLogList.clear()
                // Posting while the lock is held orders the empty list against snapshots posted by
                // concurrent adds.
                _logsLiveData.postValue(emptyList())
            }
        }
    }

    /**
     * LiveData值调度，生成快照再通知
     */
    private fun addEntryToListAndPost(level: LogLevel, tag: String, message: String, throwable: Throwable? = null) {
        // Built outside the lock. The calling thread's name and the current time are captured at
        // this point.
        val entry = LogEntry(
            level = level,
            tag = tag,
            message = message,
            throwable = throwable
        )

        synchronized(listLock) {
            internalLogList.add(entry)
            // 如果超过最大限制，移除最早的日志
            while (internalLogList.size > MAX_LOGS) {
                // Removes the oldest entries first. With MAX_LOGS at 1000, adding entry 1001
                // removes the first one.
                internalLogList.removeAt(0)
            }
            // 返回当前列表的副本，而不是引用
            val listSnapshot = ArrayList(internalLogList)

            // Posts a copy, so observers never hold the list that later add and removeAt calls
            // change.
            _logsLiveData.postValue(listSnapshot)
        }
    }
}
