package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Body of sendState3, in the order ApiBridge passes it (the SOAP form sends v4 as 0 too).
 */
@Serializable
data class SendState3RequestDto(
    val stateExtId: String,
    val stateClientId: String,
    val id: String,
    val url: String,
    val label: String,
    val v1: Int,
    val cosm: Int,
    val companyId: Int,
    val v4: Int,
    val value: Int
)
