/*
 * Request body, serializable with kotlinx, that carries one session ID and its mes string, plus
 * the mtype and companyID integers.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendState2Request(
    val sessionID: Int,
    val mes: String,
    val mtype: Int,
    val companyID: Int
)
