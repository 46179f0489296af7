package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.data.network.dto.SendCommand1Response
import com.ralleren.tvtdeviceapi.data.network.dto.SendCommandPPCDebut1Request

/**
 * Commands sent to other devices' sessions.
 */
object CommandService {

    private const val SEND_COMMAND1_ENDPOINT = "sendCommand1"
    private const val SEND_COMMAND_PPC_DEBUT1_ENDPOINT = "sendCommandPPCDebut1"

    /**
     * Sends one command to a session; the values travel as query parameters, as sendState1/2 do.
     */
    @JvmStatic
    fun sendCommand1(sessionIdPPC: Int, command: String, sessionId: Int): RxFlow<SendCommand1Response> =
        ApiClient.post<SendCommand1Response>(
            SEND_COMMAND1_ENDPOINT,
            mapOf("sessionIDPPC" to sessionIdPPC.toString(), "mes" to command, "sessionID" to sessionId.toString())
        )

    /**
     * Sends one command to several sessions at once.
     */
    @JvmStatic
    fun sendCommandPPCDebut1(sessionIds: List<Int>, command: String, sessionPPC: Int): RxFlow<Response> =
        ApiClient.post<Response, SendCommandPPCDebut1Request>(
            SEND_COMMAND_PPC_DEBUT1_ENDPOINT,
            body = SendCommandPPCDebut1Request(sessionIds, command, sessionPPC)
        )
}
