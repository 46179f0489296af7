/*
 * Request body, serializable with kotlinx, that pairs a list of session IDs with the mes string
 * and the sessionPPC integer.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendCommandPPCDebut1Request(
    val sessionIDs: List<Int>,
    val mes: String,
    val sessionPPC: Int
)
