package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Body of File/saveFile: the file's name and its text.
 */
@Serializable
data class SaveFileRequestDto(
    val fileName: String,
    val content: String
)
