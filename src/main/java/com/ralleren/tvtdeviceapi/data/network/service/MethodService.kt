/*
 * Wraps two POST calls to ApiClient, one per endpoint name, and @JvmStatic lets Java callers reach
 * them without the object instance.
 */
package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.GenericMethod1Request
import com.ralleren.tvtdeviceapi.data.network.dto.SimpleResponseDto
import com.ralleren.tvtdeviceapi.data.network.dto.StandardResponseDto

object MethodService {

    private const val GENERIC_METHOD_ENDPOINT =  "genericMethod"
    private const val GENERIC_METHOD1_ENDPOINT = "genericMethod1"

    /**
     * Each argument is turned into a string under its own query key, so command 3 sends com=3, and
     * the body is Unit.
     */
    @JvmStatic
    fun genericMethod(
        command: Int,
        value1: Int,
        value2: Int,
        s1: String,
        s2: String
    ) = ApiClient.post<SimpleResponseDto, Unit>(
        endpoint = GENERIC_METHOD_ENDPOINT,
        queryParams = mapOf(
            "com" to command.toString(),
            "val1" to value1.toString(),
            "val2" to value2.toString(),
            "s1" to s1,
            "s2" to s2
        ),
        body = Unit
    )

    /**
     * Unlike genericMethod, no query parameters are given; the whole request object is the body.
     */
    @JvmStatic
    fun genericMethod1(
        request: GenericMethod1Request
    ) = ApiClient.post<StandardResponseDto, GenericMethod1Request>(
        endpoint = GENERIC_METHOD1_ENDPOINT,
        body = request
    )

}
