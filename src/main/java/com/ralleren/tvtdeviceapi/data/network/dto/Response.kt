/*
 * Serializable pair of result and error strings; decoding requires both fields to be present.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class Response(val res: String, val error: String)
