/*
 * Serializable response with three required strings; decoding fails when cloud, scheduleLevel or
 * error is missing.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class EndpointSpecialResponseDto(

    val cloud : String,
    val scheduleLevel : String,
    val error : String
)
