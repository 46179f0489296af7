/*
 * Holds a JSON validation reply: a required validated flag and message, plus optional device,
 * schedule level and token fields.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing from the JSON; decoding fails if validated or message
 * is absent.
 */
@Serializable
data class CheckValidationResponseDto(
    val validated: Boolean,
    val companyId: Int? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val scheduleLevelId: Int? = null,
    val scheduleLevelName: String? = null,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val expiresIn: Int? = null,
    val message: String
)
