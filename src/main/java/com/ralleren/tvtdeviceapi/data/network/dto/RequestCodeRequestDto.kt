package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.Serializable

/**
 * Data Transfer Object for the body of a code request.
 * @param deviceName The name of the device.
 * @param machineCode An identifier for the device.
 * @param deviceType An integer code representing the device's type.
 */
@Serializable
data class RequestCodeRequestDto(
    val deviceName: String,
    val machineCode: String,
    val deviceType: Int
)
