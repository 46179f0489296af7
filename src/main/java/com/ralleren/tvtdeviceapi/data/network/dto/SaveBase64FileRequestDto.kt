/*
 * Serializable payload pairing a fileName with a base64Content string, both non-null.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaveBase64FileRequestDto(
    val fileName: String,
    val base64Content: String,
)
