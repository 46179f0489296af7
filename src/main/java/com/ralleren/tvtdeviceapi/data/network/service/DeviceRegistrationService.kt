/*
 * Two single calls through ApiClient: requestCode posts the device's name, machine code and type
 * as a JSON body, while checkValidation is a GET that carries the machine code and registration
 * code as parameters. Nothing here loops, so calling checkValidation again until validation comes
 * through is left to the caller.
 */
package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.CheckValidationResponseDto
import com.ralleren.tvtdeviceapi.data.network.dto.RequestCodeRequestDto
import com.ralleren.tvtdeviceapi.data.network.dto.RequestCodeResponseDto

/**
 * Registration of a device on a server: a code is asked for, shown, then polled until an
 * administrator validates it.
 */
object DeviceRegistrationService {

    private const val REQUEST_CODE_ENDPOINT = "requestCode"
    private const val CHECK_VALIDATION_ENDPOINT = "checkValidation"

    /**
     * The body is built by position, so RequestCodeRequestDto's constructor must keep the order
     * name, machine code, type.
     */
    @JvmStatic
    fun requestCode(deviceName: String, machineCode: String, deviceType: Int): RxFlow<RequestCodeResponseDto> =
        ApiClient.post<RequestCodeResponseDto, RequestCodeRequestDto>(
            REQUEST_CODE_ENDPOINT,
            body = RequestCodeRequestDto(deviceName, machineCode, deviceType)
        )

    /**
     * Both codes go as GET parameters under these exact keys; nothing is sent in a body.
     */
    @JvmStatic
    fun checkValidation(machineCode: String, registrationCode: String): RxFlow<CheckValidationResponseDto> =
        ApiClient.get<CheckValidationResponseDto>(
            CHECK_VALIDATION_ENDPOINT,
            mapOf("machineCode" to machineCode, "registrationCode" to registrationCode)
        )
}
