/*
 * Turns a SendCommand1Response into a TVToolsResponse. It carries res and error twice: as
 * properties of a new SoapObject and in the result and error fields.
 */
package com.ralleren.tvtdeviceapi.domain.mapper

import com.ralleren.tvslide4droid.TVToolsResponse
import com.ralleren.tvtdeviceapi.data.network.dto.SendCommand1Response

import org.ksoap2.serialization.SoapObject

object SendCommand1ResponseToTVToolsResponse : Mapper<SendCommand1Response, TVToolsResponse> {
    override fun map(from: SendCommand1Response): TVToolsResponse {
        var so = SoapObject()
        var tvs = TVToolsResponse()
        so.addProperty("res", from.res)
        so.addProperty("error", from.error)
        // Both copies come from the same source values, so the SoapObject and the fields agree.
        tvs.setSoapObject(so)
        tvs.result = from.res
        tvs.error = from.error
        return tvs
    }
}
