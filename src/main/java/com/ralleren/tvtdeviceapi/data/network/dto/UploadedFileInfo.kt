/*
 * Serializable record of one uploaded file, listed in the upload response's uploadedFiles field.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadedFileInfo(
    val originalFileName: String,
    val savedFileName: String,
    val fullPath: String,
    val sizeBytes: Long,
    val mimeType: String
)
