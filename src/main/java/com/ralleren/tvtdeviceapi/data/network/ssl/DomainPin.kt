package com.ralleren.tvtdeviceapi.data.network.ssl

import kotlinx.serialization.Serializable

/** One domain pattern with its pins. */
@Serializable
data class DomainPin(
    val pattern: String,
    val pins: List<String>
)
