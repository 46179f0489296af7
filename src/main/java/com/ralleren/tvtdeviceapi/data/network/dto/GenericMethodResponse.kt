package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Response of a generic method call.
 *
 * res - The result of the method call.
 * error - Error message.
 */
@Serializable
internal data class GenericMethodResponse(
    val res: String,
    val error: String
)
