package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * API 응답 DTO
 */
@Serializable
data class UploadResponseDto(
    val success: Boolean,
    val uploadedFiles: List<UploadedFileInfo>,
    val message: String
)
