package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Request body sent when retrieving the ID of a company.
 */
@Serializable
internal data class GetCompanyIdRequestDto(
    /**
     * The device identifier; optional and left out of the output when null
     * unless defaults are encoded.
     */
    val deviceId: String? = null
)
