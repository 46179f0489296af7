/*
 * Serializable request carrying a single integer session ID, serialized under the property name
 * sessionID.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class StopSession1Request(
    val sessionID: Int
)
