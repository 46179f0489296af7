/*
 * Holds one file's metadata as a serializable record; no field has a default value, so decoding
 * fails when any key is missing.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class FileInfoDto(
    val fileName: String,
    val fullPath: String,
    val exists: Boolean,
    val size: Long,
    val sizeFormatted: String,
    val lastModified: String,
    val mimeType: String,
    val extension: String,
    val etag: String,
    val isValidExtension: Boolean,
    val isValidMimeType: Boolean
)
