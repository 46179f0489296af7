package com.ralleren.tvtdeviceapi.data.network.dto

import com.ralleren.tvtdeviceapi.domain.serializer.NullToEmptyStringSerializer
import kotlinx.serialization.Serializable

/**
 * Answer of sendCommand1; the mapper reads res and error.
 */
@Serializable
data class SendCommand1Response(
    @Serializable(with = NullToEmptyStringSerializer::class)
    val res: String,
    @Serializable(with = NullToEmptyStringSerializer::class)
    val error: String
)
