/*
 * Builds a TVToolsResponse from a SimpleResponseDto. res and error go into an attached SoapObject
 * and are also copied to result and error.
 */
package com.ralleren.tvtdeviceapi.domain.mapper

import com.ralleren.tvslide4droid.TVToolsResponse
import com.ralleren.tvtdeviceapi.data.network.dto.SimpleResponseDto

import org.ksoap2.serialization.SoapObject

object SimpleResponseDtoToTVToolsResponse: Mapper<SimpleResponseDto, TVToolsResponse> {
    override fun map(from: SimpleResponseDto): TVToolsResponse {
        val so = SoapObject()
        val tvs = TVToolsResponse()
        so.addProperty("res", from.res)
        so.addProperty("error", from.error)
        // The attached object holds exactly two properties, in the order res and then error.
        tvs.setSoapObject(so)
        tvs.result = from.res
        tvs.error = from.error
        return tvs
    }
}
