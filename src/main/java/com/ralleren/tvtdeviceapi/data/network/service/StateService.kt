@file:OptIn(io.ktor.utils.io.InternalAPI::class)

package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.data.network.dto.SendState3RequestDto
import com.ralleren.tvtdeviceapi.data.network.dto.StandardResponseDto
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.typeOf
import kotlinx.coroutines.cancel
import kotlinx.serialization.DeserializationStrategy
import kotlin.jvm.JvmStatic

/**
 * Holds no mutable state. Each call builds its own request from ApiClient's shared client and
 * parser.
 */
object StateService {

    private const val SEND_STATE1_ENDPOINT = "sendState1"
    private const val SEND_STATE2_ENDPOINT = "sendState2"
    private const val SEND_STATE3_ENDPOINT = "sendState3"

    /**
     * Internal helper function to handle POST requests with query parameters and an optional request body.
     *
     * @param T The expected response DTO type.
     * @param serverUrl The base server URL; the request fails if it is null.
     * @param endpoint The specific endpoint path (e.g., "sendState1").
     * @param queryParams A map of query parameters to append to the URL.
     * @param hasBody Flag to indicate if the request has a JSON body. Controls body handling and logging.
     * @param body The request body object to be serialized as JSON (e.g., SendState3RequestDto). Ignored if hasBody is false.
     * @param deserializer The kotlinx.serialization DeserializationStrategy for type T.
     * @return The parsed response object of type T.
     * @throws Exception if the request fails or deserialization fails.
     */
    private suspend fun <T> post(
        serverUrl: String?,
        endpoint: String,
        queryParams: Map<String, String>,
        hasBody: Boolean,
        body: Any?,
        deserializer: DeserializationStrategy<T>
    ): T {
        val url = (serverUrl ?: throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")) + "/" + endpoint
        val logger = ApiClient.logger
        val client = ApiClient.http
        val jsonParser = ApiClient.jsonParser
        logger.debug(if (hasBody) "POST Request: $url" else "POST Request (No Body): $url")
        logger.debug("Query Params: $queryParams")
        if (hasBody) logger.debug("Request Body: $body")

        var httpResponse: HttpResponse? = null
        try {
            httpResponse = client.post(url) {
                // The JSON content type is set even for sendState1 and sendState2, which send no
                // body.
                contentType(ContentType.Application.Json)
                if (hasBody) {
                    if (body == null) {
                        this.body = NullBody // Explicitly send an empty body
                        // Here the type info is always SendState3RequestDto, whatever the body
                        // holds. Within this object, only sendState3 passes hasBody = true.
                        bodyType = TypeInfo(
                            SendState3RequestDto::class,
                            typeOf<SendState3RequestDto>()
                        )
                    } else if (body is OutgoingContent) {
                        this.body = body // Already-encoded content, sent as is
                        // Content that is already encoded needs no serializer, so no type info is
                        // given.
                        bodyType = null
                    } else {
                        this.body = body // Assume it's a DTO to be serialized
                        bodyType = TypeInfo(
                            SendState3RequestDto::class,
                            typeOf<SendState3RequestDto>()
                        )
                    }
                }
                url {
                    // An empty map adds no query string. Repeated keys would each be appended.
                    queryParams.forEach { (key, value) ->
                        parameters.append(key, value)
                    }
                }
                method = HttpMethod.Post
            }

            // WICHTIG: Konvertieren Sie die Antwort in einen String für Logging UND Deserialisierung
            val responseJsonString = httpResponse.bodyAsText()

            // The body is read once into a string, and that same string is used for both logging
            // and decoding.
            ApiClient.logResponseBody(
                httpResponse.status.value,
                httpResponse.headers[HttpHeaders.ContentType],
                responseJsonString
            )

            // Deserialisieren Sie den String
            return jsonParser.decodeFromString(deserializer, responseJsonString)

        } catch (e: Exception) {
            // CancellationException is an Exception, so coroutine cancellation is also logged
            // here. Rethrowing keeps the original exception and its type for the caller.
            logger.error("Error in post: ${e.message}", e)
            throw e
        } finally {
            // Runs on success and on failure, after the body has been read. It is skipped when the
            // call threw before a response existed, since httpResponse is still null then.
            httpResponse?.cancel()
        }
    }

    /**
     * Sends the initial state (State 1) with basic session information.
     * Corresponds to POST /sendState1.
     * @param sessionID Unique session ID (mandatory).
     * @param message A short message detailing the state (mandatory).
     * @return Response object.
     */
    @JvmStatic
    fun sendState1(sessionID: Int, message: String): RxFlow<Response> {
        // Numbers are sent as decimal strings, so sessionID 42 becomes "42".
        val queryParams = mapOf(
            "sessionID" to sessionID.toString(),
            "mes" to message
        )
        // The URL is read when sendState1 is called and captured by the lambda. A later change to
        // the preference does not affect this flow.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            post(
                serverUrl = serverUrl,
                endpoint = SEND_STATE1_ENDPOINT,
                queryParams = queryParams,
                deserializer = Response.serializer(),
                hasBody = false,
                body = null
            )
        }
    }

    /**
     * Sends the second state (State 2) with company ID and message type.
     * Corresponds to POST /sendState2.
     * @param sessionID Unique session ID (mandatory).
     * @param message A short message detailing the state (mandatory).
     * @param messageType Message type (mandatory).
     * @param companyID Company ID (mandatory).
     * @return Response object.
     */
    @JvmStatic
    fun sendState2(
        sessionID: Int,
        message: String,
        messageType: Int,
        companyID: Int
    ): RxFlow<Response> {
        val queryParams = mapOf(
            "sessionID" to sessionID.toString(),
            "mes" to message,
            "mtype" to messageType.toString(),
            "companyID" to companyID.toString()
        )
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {

            post(
                serverUrl = serverUrl,
                endpoint = SEND_STATE2_ENDPOINT,
                queryParams = queryParams,
                deserializer = Response.serializer(),
                hasBody = false,
                body = null
            )
        }
    }

    /**
     * Sends the third state (State 3) with the system data as JSON body.
     * Corresponds to POST /sendState3.
     * @param state The request object containing all system data.
     * @return StandardResponseDto.
     */
    @JvmStatic
    fun sendState3(state: SendState3RequestDto): RxFlow<StandardResponseDto> {
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            post(
                serverUrl = serverUrl,
                endpoint = SEND_STATE3_ENDPOINT,
                queryParams = emptyMap(), // No query parameters
                deserializer = StandardResponseDto.serializer(),
                hasBody = true, // Request body IS present
                body = state
            )
        }
    }
}
