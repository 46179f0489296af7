package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.EndpointSpecialResponseDto
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences

/**
 * The licence server: it checks a licence number and answers the cloud server that serves it.
 */
object LicenceService {

    private const val GET_ENDPOINT_SPECIAL_ENDPOINT = "getEndpointSpecial"

    /**
     * Asked of the licence server's URL, not of the device's own server.
     */
    @JvmStatic
    fun getEndpointSpecial(licenseNumber: String): RxFlow<EndpointSpecialResponseDto> =
        ApiClient.get<EndpointSpecialResponseDto>(
            GET_ENDPOINT_SPECIAL_ENDPOINT,
            mapOf("licenseNumber" to licenseNumber),
            Preferences.getString(PreferenceKeys.LICENCE_SERVER_URL)
        )
}
