/*
 * Copies res and error from a network Response into a new TVToolsResponse. Unlike the other
 * mappers here, it attaches no SoapObject.
 */
package com.ralleren.tvtdeviceapi.domain.mapper

import com.ralleren.tvslide4droid.TVToolsResponse
import com.ralleren.tvtdeviceapi.data.network.dto.Response

object ResponseToTVToolsResponse: Mapper<Response, TVToolsResponse> {
    override fun map(from: Response): TVToolsResponse {
        val tvToolsResponse = TVToolsResponse()
        tvToolsResponse.result = from.res
        tvToolsResponse.error = from.error
        return tvToolsResponse
    }
}
