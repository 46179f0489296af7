/*
 * Serializable record of a registration code, its minutes until expiry, and a message.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeResponseDto(
    val registrationCode: String,
    val expiresInMinutes: Int,
    val message: String,
)
