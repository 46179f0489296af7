/*
 * Models a storage outcome as either Ok with a value or Err with a reason and optional cause, so
 * callers branch on the result instead of catching exceptions. map and flatMap run their transform
 * only on Ok and pass an Err through unchanged, so a chain stops at the first failure. onOk and
 * onErr return the same instance for chaining, and catching turns a thrown Exception into an Err.
 */
package com.ralleren.storage.api

/**
 * 存储操作结果类型（模拟 Rust Result<T, E>）
 */
sealed class StorageResult<out T> {
    data class Ok<T>(val value: T) : StorageResult<T>()
    /**
     * Typing Err as StorageResult<Nothing> lets map and flatMap return the same Err as any
     * StorageResult<R> without building a new one.
     */
    data class Err(val reason: String, val cause: Throwable? = null) : StorageResult<Nothing>()
    
    /**
     * 成功时获取值，失败时返回 null
     */
    fun getOrNull(): T? = when (this) {
        is Ok -> value
        is Err -> null
    }
    
    /**
     * 成功且值非 null 时获取值，否则返回默认值
     */
    fun getOrDefault(defaultValue: @UnsafeVariance T): T = when (this) {
        is Ok -> value ?: defaultValue
        is Err -> defaultValue
    }
    
    /**
     * 判断是否成功
     */
    fun isOk(): Boolean = this is Ok
    
    /**
     * 判断是否失败
     */
    fun isErr(): Boolean = this is Err
    
    /**
     * 成功时执行操作
     */
    fun onOk(action: (T) -> Unit): StorageResult<T> {
        if (this is Ok) action(value)
        return this
    }
    
    /**
     * 失败时执行操作
     */
    fun onErr(action: (String, Throwable?) -> Unit): StorageResult<T> {
        if (this is Err) action(reason, cause)
        return this
    }
    
    /**
     * 转换成功值
     */
    inline fun <R> map(transform: (T) -> R): StorageResult<R> = when (this) {
        is Ok -> Ok(transform(value))
        is Err -> this
    }
    
    /**
     * 转换成功值（返回 Result）
     */
    inline fun <R> flatMap(transform: (T) -> StorageResult<R>): StorageResult<R> = when (this) {
        is Ok -> transform(value)
        is Err -> this
    }
    
    companion object {
        /**
         * 从可能抛出异常的代码块创建 Result
         */
        inline fun <T> catching(block: () -> T): StorageResult<T> {
            return try {
                Ok(block())
            } catch (e: Exception) {
                // A null exception message shows up as the text "null" in this reason.
                Err("Operation failed: ${e.message}", e)
            }
        }
    }
}
