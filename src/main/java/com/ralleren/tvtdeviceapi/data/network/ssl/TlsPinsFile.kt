package com.ralleren.tvtdeviceapi.data.network.ssl

import kotlinx.serialization.Serializable

/** JSON model for a pins file. */
@Serializable
data class TlsPinsFile(
    val domains: List<DomainPin> = emptyList()
)
