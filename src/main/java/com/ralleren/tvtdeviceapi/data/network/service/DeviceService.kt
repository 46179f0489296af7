/*
 * Three POST calls, each handing ApiClient.post a map of strings rather than a request body, with
 * every Int argument turned to its decimal text, e.g. companyId 7 becomes "7". findDevice and
 * getIPTVConfig answer with StandardResponseDto, findAndroid with SimpleResponseDto.
 */
package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.SimpleResponseDto
import com.ralleren.tvtdeviceapi.data.network.dto.StandardResponseDto

/**
 * Device look-ups; the parameters keep the SOAP service's names.
 */
object DeviceService {

    private const val FIND_DEVICE_ENDPOINT = "findDevice"
    private const val FIND_ANDROID_ENDPOINT = "findAndroid"
    private const val GET_IPTV_CONFIG_ENDPOINT = "getIPTVConfig"

    @JvmStatic
    fun findDevice(type: Int, mac: String, user: String, pwd: String, companyId: Int): RxFlow<StandardResponseDto> =
        ApiClient.post<StandardResponseDto>(
            FIND_DEVICE_ENDPOINT,
            mapOf("type" to type.toString(), "mac" to mac, "user" to user, "pwd" to pwd, "companyID" to companyId.toString())
        )

    /**
     * The id argument is sent under the key "name", and the company goes as myCompanyID, unlike
     * findDevice's companyID.
     */
    @JvmStatic
    fun findAndroid(id: String, myCompanyID: Int): RxFlow<SimpleResponseDto> =
        ApiClient.post<SimpleResponseDto>(
            FIND_ANDROID_ENDPOINT,
            mapOf("name" to id, "myCompanyID" to myCompanyID.toString())
        )

    /**
     * The single parameter goes under the key deviceID.
     */
    @JvmStatic
    fun getIPTVConfig(deviceId: Int): RxFlow<StandardResponseDto> =
        ApiClient.post<StandardResponseDto>(GET_IPTV_CONFIG_ENDPOINT, mapOf("deviceID" to deviceId.toString()))
}
