/*
 * Serializable request carrying a single integer, serialized under the property name companyID.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class StartAdminSessionRequest(
    val companyID: Int
)
