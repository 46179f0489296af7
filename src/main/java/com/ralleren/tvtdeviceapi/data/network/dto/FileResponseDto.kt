/*
 * Serializable record holding a file's content as a String, along with its content type and name.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FileResponseDto(
    val content: String,
    val contentType: String,
    val fileName: String
)
