package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for the response of a company id request.
 * @param res The result value.
 * @param error An error message, if any.
 */
@Serializable
data class GetCompanyIdResponseDto(
    val res: String,
    val error: String?
)
