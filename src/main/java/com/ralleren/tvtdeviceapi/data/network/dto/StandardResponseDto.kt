/*
 * Holds a generic response decoded with kotlinx.serialization, with text fields read through
 * NullToEmptyStringSerializer and the v1–v8 numbers through NullToIntSerializer. The d1 and d2
 * values are kept as raw strings, and the matching Date getters parse them again on every read,
 * using one date formatter per thread.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import com.ralleren.tvtdeviceapi.domain.serializer.NullToEmptyStringSerializer
import com.ralleren.tvtdeviceapi.domain.serializer.NullToIntSerializer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys d1 and d2 map to d1String and d2String, which leaves the names d1 and d2 free for the
 * Date getters below.
 */
@Serializable
data class StandardResponseDto(
    @Serializable(with = NullToEmptyStringSerializer::class)
    val res: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val error: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s1: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s2: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s3: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s4: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s5: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s6: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s7: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val s8: String,
    @Serializable(with = NullToIntSerializer::class)
    val v1: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v2: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v3: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v4: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v5: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v6: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v7: Int,
    @Serializable(with = NullToIntSerializer::class)
    val v8: Int,
    @SerialName("d1")
    @Serializable(with = NullToEmptyStringSerializer::class)
    val d1String: String,
    @SerialName("d2")
    @Serializable(with = NullToEmptyStringSerializer::class)
    val d2String: String
) {
    companion object {
        /**
         * SimpleDateFormat is not thread-safe, so each thread lazily creates its own instance
         * through withInitial.
         */
        private val dateFormat = ThreadLocal.withInitial {
            // The pattern has no zone or offset, so parsed times use the JVM default time zone.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRANCE)
        }
    }

    // Nothing is cached, so every read parses the string again.
    val d1: Date?
        get() = parseDate(d1String)
    
    val d2: Date?
        get() = parseDate(d2String)

    // Returns null for an empty or unparseable date string
    private fun parseDate(dateString: String): Date? {
        if (dateString.isEmpty()) return null
        return try {
            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // into the next year instead of failing.
            dateFormat.get()?.parse(dateString)
        } catch (e: Exception) {
            // Malformed text also gives null, so callers cannot tell it apart from an empty field.
            null
        }
    }
}
