/*
 * Request body, serializable with kotlinx, that carries one session ID and its mes string.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendState1Request(
    val sessionID: Int,
    val mes: String
)
