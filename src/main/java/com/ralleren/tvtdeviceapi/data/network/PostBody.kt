/*
 * Sends a POST carrying only query parameters through the shared ApiClient and decodes the JSON
 * reply into the caller's reified type R. The URL is the base joined to the endpoint with a slash,
 * and both the request and the response body are logged. Any exception is logged and rethrown
 * unchanged.
 */
package com.ralleren.tvtdeviceapi.data.network

import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.cancel

suspend inline fun <reified R : Any> post(
    serverUrl: String?,
    endpoint: String,
    queryParams: Map<String, String>
): R {
    // A missing base URL fails here, before any request is sent.
    val baseUrl = serverUrl
        ?: throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
    val fullUrl = "$baseUrl/$endpoint"
    val errorMessage = "Error in post"

    ApiClient.logger.debug("POST Request (No Body): $fullUrl")
    ApiClient.logger.debug("Query Params: $queryParams")

    // Declared outside try so the finally block can reach it; it stays null if the post call
    // itself throws.
    var response: HttpResponse? = null
    try {
        response = ApiClient.http.post(fullUrl) {
            contentType(ContentType.Application.Json)

            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
        }

        // The body is read once as text so the same string can be logged and then decoded.
        val bodyText = response.bodyAsText()
        ApiClient.logResponseBody(
            response.status.value,
            response.headers[HttpHeaders.ContentType],
            bodyText
        )

        // Decoding errors for a reply that does not fit R reach the catch below.
        return ApiClient.jsonParser.decodeFromString<R>(bodyText)
    } catch (e: Exception) {
        ApiClient.logger.error("$errorMessage: ${e.message}", e)
        throw e
    } finally {
        // Release the response's resources whether decoding succeeded or not
        response?.cancel()
    }
}
