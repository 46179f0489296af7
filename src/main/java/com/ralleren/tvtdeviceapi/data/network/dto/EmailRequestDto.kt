/*
 * Serializable email request with recipient, subject and body; content is treated as plain text
 * and attachments are absent unless set.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailRequestDto(
    val to: String,
    val subject: String,
    val body: String,
    val isHtml: Boolean = false,
    val attachments: List<String>? = null
)
