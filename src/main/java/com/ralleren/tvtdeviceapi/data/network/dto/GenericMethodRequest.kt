package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Request body of a generic method call, serialized with the fields
 * "com", "val1", "val2", "s1" and "s2".
 */
@Serializable
internal data class GenericMethodRequest(
    val com: String,
    val val1: String,
    val val2: String,
    val s1: String,
    val s2: String
)
