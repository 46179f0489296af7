package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.data.network.dto.StandardResponseDto
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.cancel

/**
 * Stateless wrapper around the session endpoints; each call returns a flow that sends its request
 * only when it runs.
 */
object SessionService {

    private const val START_SESSION_ENDPOINT = "StartSession"
    private const val START_ADMIN_SESSION_ENDPOINT = "StartAdminSession"
    private const val STOP_SESSION_ENDPOINT = "StopSession"
    private const val STOP_SESSION1_ENDPOINT = "StopSession1"
    private const val SEND_STATE1_ENDPOINT = "sendState1"
    private const val SEND_STATE2_ENDPOINT = "sendState2"

    /**
     * Sends a POST request without body to the stored server URL, passing the
     * given query parameters, and decodes the JSON response as [T].
     */
    private inline fun <reified T> post(endpoint: String, queryParams: Map<String, String> = emptyMap()): RxFlow<T> {
        // The URL is read when the flow is built, not when it runs, so a URL stored after this
        // call but before collection is not used. A missing URL only fails once the flow runs.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            if (serverUrl == null) {
                throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
            }
            // The endpoint is joined with a single "/", so a stored URL that already ends in "/"
            // gives "//" before the endpoint.
            val requestUrl = "$serverUrl/$endpoint"
            ApiClient.logger.debug("POST Request (No Body): $requestUrl")
            ApiClient.logger.debug("Query Params: $queryParams")
            var response: HttpResponse? = null
            try {
                response = ApiClient.http.post(requestUrl) {
                    // Marks the request as JSON although it has no body; every value travels as a
                    // query parameter.
                    contentType(ContentType.Application.Json)
                    url {
                        queryParams.forEach { (key, value) -> parameters.append(key, value) }
                    }
                }
                val body = response.bodyAsText()
                ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], body)
                // A body that does not match T fails here, and the catch below logs it.
                ApiClient.jsonParser.decodeFromString<T>(body)
            } catch (e: Exception) {
                ApiClient.logger.error("Error in post: ${e.message}", e)
                // Rethrown after logging so the flow fails with the original exception rather than
                // emitting a value.
                throw e
            } finally {
                // Runs on success and failure alike, releasing the response once the body text has
                // been read or the request failed.
                response?.cancel()
            }
        }
    }

    /**
     * Starts a new session
     * 
     * @param sessionID Session ID parameter
     * @param deviceType Device type
     * @param companyID Company ID parameter
     * @return RxFlow<Response> Flow
     */
    @JvmStatic
    fun startSession(sessionID: Int, deviceType: Int, companyID: Int): RxFlow<Response> {
        val queryParams = mapOf("sessionID" to sessionID.toString(), "deviceType" to deviceType.toString(), "companyID" to companyID.toString())
        return post<Response>(START_SESSION_ENDPOINT, queryParams = queryParams)
    }
    
    /**
     * Starts a new admin session
     * 
     * @param companyID Company ID parameter
     * @return RxFlow<Response> Flow
     */
    @JvmStatic
    fun startAdminSession(companyID: Int): RxFlow<Response> {
        val queryParams = mapOf("companyID" to companyID.toString())
        return post<Response>(START_ADMIN_SESSION_ENDPOINT, queryParams = queryParams)
    }
    
    /**
     * Stops a session
     * 
     * @param sessionID Session ID
     * @return RxFlow<Response> Flow
     */
    @JvmStatic
    fun stopSession(sessionID: Int): RxFlow<Response> {
        val queryParams = mapOf("sessionID" to sessionID.toString())
        return post<Response>(STOP_SESSION_ENDPOINT, queryParams = queryParams)
    }
    
    /**
     * Stops a session
     * 
     * @param sessionID Session ID
     * @return RxFlow<StandardResponseDto> Flow
     */
    @JvmStatic
    fun stopSession1(sessionID: Int): RxFlow<StandardResponseDto> {
        val queryParams = mapOf("sessionID" to sessionID.toString())
        return post<StandardResponseDto>(STOP_SESSION1_ENDPOINT, queryParams = queryParams)
    }
    
    /**
     * Sends state message
     * 
     * @param sessionId Session ID
     * @param mes Message
     * @return RxFlow<StandardResponseDto> Flow
     */
    @JvmStatic
    fun sendState1(sessionId: Int, mes: String): RxFlow<StandardResponseDto> {
        // Keys are sent exactly as written: these state endpoints use "sessionId", while the
        // session endpoints above use "sessionID".
        val queryParams = mapOf("sessionId" to sessionId.toString(), "mes" to mes)
        return post<StandardResponseDto>(SEND_STATE1_ENDPOINT, queryParams = queryParams)
    }
    
    /**
     * Sends state message
     * 
     * @param sessionId Session ID
     * @param mes Message
     * @param mtype Message type
     * @param companyId Company ID
     * @return RxFlow<StandardResponseDto> Flow
     */
    @JvmStatic
    fun sendState2(sessionId: Int, mes: String, mtype: Int, companyId: Int): RxFlow<StandardResponseDto> {
        val queryParams = mapOf(
            "sessionId" to sessionId.toString(),
            "mes" to mes,
            "mtype" to mtype.toString(),
            "companyId" to companyId.toString()
        )
        return post<StandardResponseDto>(SEND_STATE2_ENDPOINT, queryParams = queryParams)
    }
}
