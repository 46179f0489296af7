/*
 * Builds a TVToolsResponse from a StandardResponseDto by packing every DTO value into one
 * SoapObject. The order is res and error, then s1–s8, v1–v8, d1 and d2. Properties keep that
 * order, so an index-based read sees the same sequence.
 */
package com.ralleren.tvtdeviceapi.domain.mapper

import com.ralleren.tvslide4droid.TVToolsResponse
import com.ralleren.tvtdeviceapi.data.network.dto.StandardResponseDto

import org.ksoap2.serialization.SoapObject

object StandardResponseDtoToTVToolsResponse: Mapper<StandardResponseDto, TVToolsResponse> {
    override fun map(from: StandardResponseDto): TVToolsResponse {
        val so = SoapObject()
        val tvs = TVToolsResponse()
        // result
        so.addProperty("res", from.res)
        so.addProperty("error", from.error)
        // strings
        so.addProperty("s1", from.s1)
        so.addProperty("s2", from.s2)
        so.addProperty("s3", from.s3)
        so.addProperty("s4", from.s4)
        so.addProperty("s5", from.s5)
        so.addProperty("s6", from.s6)
        so.addProperty("s7", from.s7)
        so.addProperty("s8", from.s8)
        // ints
        so.addProperty("v1", from.v1)
        so.addProperty("v2", from.v2)
        so.addProperty("v3", from.v3)
        so.addProperty("v4", from.v4)
        so.addProperty("v5", from.v5)
        so.addProperty("v6", from.v6)
        so.addProperty("v7", from.v7)
        so.addProperty("v8", from.v8)
        // d1 and d2 take their values from d1String and d2String but are stored under the shorter
        // names.
        so.addProperty("d1", from.d1String)
        so.addProperty("d2", from.d2String)
        // Only res and error are also set as fields; the remaining values reach the response only
        // through the SoapObject.
        tvs.setSoapObject(so)
        tvs.result = from.res
        tvs.error = from.error
        return tvs
    }
}
