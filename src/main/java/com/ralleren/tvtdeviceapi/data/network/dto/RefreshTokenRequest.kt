package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for the body of a token refresh request.
 */
@Serializable
data class RefreshTokenRequest(
    val refreshToken: String
)
