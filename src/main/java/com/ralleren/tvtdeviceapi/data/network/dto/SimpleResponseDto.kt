/*
 * Serializable response carrying res and error strings, both handled by
 * NullToEmptyStringSerializer instead of the default String serializer.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import com.ralleren.tvtdeviceapi.domain.serializer.NullToEmptyStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponseDto(
    @Serializable(with = NullToEmptyStringSerializer::class)
    val res: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val error: String
)
