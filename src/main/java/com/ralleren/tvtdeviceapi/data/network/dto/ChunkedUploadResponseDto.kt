package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * 分片上传响应
 */
@Serializable
data class ChunkedUploadResponseDto(
    val success: Boolean,
    val uploadId: String? = null,
    val message: String,
    val progress: Double? = null,
    val uploadedFile: UploadedFileInfo? = null
)
