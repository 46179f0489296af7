package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.GetCompanyIdResponseDto
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.cancel

object UtilityService {

    // ====================================================================================================
    // ENDPOINTS
    // ====================================================================================================

    private const val GET_COMPANY_ID_ENDPOINT = "GetCompanyId"
    private const val CHECK_FILE_EXISTS_ENDPOINT = "checkFileExists"
    private const val GET_FTP_CONFIGURATION_ENDPOINT = "getFtpConfiguration"
    private const val SAVE_FTP_CONFIGURATION_ENDPOINT = "saveFtpConfiguration"
    private const val UPDATE_MASTER_DB_VERSION_ENDPOINT = "updateMasterDBVersion"
    private const val LOAD_DO_NOT_UPDATE_MASTER_DB_ENDPOINT = "loadDoNotUpdateMasterDb"
    private const val GET_IPX800_CONFIG_ENDPOINT = "getIpx800Config"
    private const val SAVE_DEVICE_KEY_ENDPOINT = "saveDeviceKey"
    private const val GET_DEVICE_KEY_ENDPOINT = "getDeviceKey"

    // ====================================================================================================
    // API METHODS
    // ====================================================================================================

    /**
     * Get company ID
     *
     * @param deviceId Optional device ID parameter
     * @return GetCompanyIdResponseDto containing company information
     */
    @JvmStatic
    fun getCompanyId(deviceId: String? = null): RxFlow<GetCompanyIdResponseDto> {
        // A null deviceId leaves the parameter out entirely instead of sending it empty.
        val query = if (deviceId != null) {
            mapOf("deviceId" to deviceId)
        } else {
            emptyMap()
        }

        return post(GET_COMPANY_ID_ENDPOINT, query)
    }

    /**
     * Check if file exists
     *
     * @param filename Filename to check
     * @return Response with file status
     */
    @JvmStatic
    fun checkFileExists(filename: String): RxFlow<Response> {
        val query = mapOf("filename" to filename)

        return post(CHECK_FILE_EXISTS_ENDPOINT, query)
    }

    /**
     * Get FTP configuration
     *
     * @param deviceId Device ID
     * @param mac MAC address
     * @param freeSpace Free space information
     * @return Response with FTP configuration
     */
    @JvmStatic
    fun getFtpConfiguration(deviceId: Int, mac: String, freeSpace: String): RxFlow<Response> {
        val query = mapOf(
            "deviceId" to deviceId.toString(),
            "mac" to mac,
            "freeSpace" to freeSpace
        )

        return post(GET_FTP_CONFIGURATION_ENDPOINT, query)
    }

    /**
     * Save FTP configuration
     *
     * @param content FTP configuration content
     * @return Response with save status
     */
    @JvmStatic
    fun saveFtpConfiguration(content: String): RxFlow<Response> {
        // The content travels in the query string, since these requests carry no body.
        val query = mapOf("content" to content)

        return post(SAVE_FTP_CONFIGURATION_ENDPOINT, query)
    }

    /**
     * Update master database version
     *
     * @param id ID
     * @param count Count parameter
     * @param cur Current version
     * @return Response with update status
     */
    @JvmStatic
    fun updateMasterDBVersion(id: Int, count: Int, cur: Int): RxFlow<Response> {
        val query = mapOf(
            "id" to id.toString(),
            "count" to count.toString(),
            "cur" to cur.toString()
        )

        return post(UPDATE_MASTER_DB_VERSION_ENDPOINT, query)
    }

    /**
     * Load do not update master database
     *
     * @return Response with database information
     */
    @JvmStatic
    fun loadDoNotUpdateMasterDb(): RxFlow<Response> {
        // An empty map sends the request with no query string.
        val query = emptyMap<String, String>()

        return post(LOAD_DO_NOT_UPDATE_MASTER_DB_ENDPOINT, query)
    }

    /**
     * Get IPX800 configuration
     *
     * @return Response with IPX800 configuration
     */
    @JvmStatic
    fun getIpx800Config(): RxFlow<Response> {
        val query = emptyMap<String, String>()

        return post(GET_IPX800_CONFIG_ENDPOINT, query)
    }

    /**
     * Save device key
     *
     * @param deviceId Device ID
     * @param keyData Key data
     * @return Response with save status
     */
    @JvmStatic
    fun saveDeviceKey(deviceId: Int, keyData: String): RxFlow<Response> {
        val query = mapOf(
            "deviceId" to deviceId.toString(),
            "keyData" to keyData
        )

        return post(SAVE_DEVICE_KEY_ENDPOINT, query)
    }

    /**
     * Get device key
     *
     * @param deviceId Device ID
     * @return Response with device key
     */
    @JvmStatic
    fun getDeviceKey(deviceId: Int): RxFlow<Response> {
        val query = mapOf("deviceId" to deviceId.toString())

        return post(GET_DEVICE_KEY_ENDPOINT, query)
    }

    /**
     * Sends a body-less JSON POST to the given endpoint of the stored server URL,
     * with the map as query parameters, and decodes the response body as [T].
     */
    private inline fun <reified T> post(endpoint: String, queryParams: Map<String, String>): RxFlow<T> {
        // The server URL is read when the method is called, not when the flow runs, so a URL
        // stored after building the flow but before collecting it is not used.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)

        return RxFlow {
            // The missing-URL check sits inside the flow, so the failure reaches the collector as
            // an error instead of being thrown at the call site.
            val baseUrl = serverUrl
                ?: throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
            // A stored URL ending in "/" produces "//" before the endpoint.
            val url = "$baseUrl/$endpoint"
            val client = ApiClient
            client.logger.debug("POST Request (No Body): $url")
            client.logger.debug("Query Params: $queryParams")

            // Kept outside the try so the finally block can cancel the response even when reading
            // or decoding throws.
            var response: HttpResponse? = null
            try {
                val httpResponse = client.http.post(url) {
                    contentType(ContentType.Application.Json)
                    url {
                        queryParams.forEach { (key, value) -> parameters.append(key, value) }
                    }
                }
                response = httpResponse
                // The body is read as text first so it can be logged before decoding; a decode
                // failure still leaves the raw body in the log.
                val body = httpResponse.bodyAsText()
                client.logResponseBody(
                    httpResponse.status.value,
                    httpResponse.headers[HttpHeaders.ContentType],
                    body
                )
                // Needs the reified T to pick the deserializer; T must be serializable by this
                // parser.
                client.jsonParser.decodeFromString<T>(body)
            } catch (e: Exception) {
                client.logger.error("Error in post: ${e.message}", e)
                // Rethrown after logging so the collector still receives the error.
                throw e
            } finally {
                // Cancelling the response scope releases its resources once the body is read or
                // the call has failed.
                response?.cancel()
            }
        }
    }
}
