/*
 * Sends a DELETE request to the server URL joined with the endpoint and appends each query
 * parameter. It then logs the response body and decodes it as JSON into the reified type R.
 * Failures are logged and rethrown, and the response is cancelled in finally on every path.
 */
package com.ralleren.tvtdeviceapi.data.network

import io.ktor.client.request.delete
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.cancel

suspend inline fun <reified R> ApiClient.delete(
    serverUrl: String?,
    endpoint: String,
    queryParams: Map<String, String>
): R {
    // A null serverUrl fails before any request is made.
    val url = serverUrl?.let { "$it/$endpoint" }
        ?: throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")

    logger.debug("DELETE Request: $url")
    logger.debug("Query Params: $queryParams")

    var response: HttpResponse? = null
    try {
        response = http.delete(url) {
            url {
                for ((key, value) in queryParams) {
                    parameters.append(key, value)
                }
            }
        }

        // The body is read once as text, so the same string serves both for logging and for
        // decoding.
        val responseText = response.bodyAsText()
        logResponseBody(
            statusCode = response.status.value,
            contentType = response.headers[HttpHeaders.ContentType],
            bodyText = responseText
        )
        return jsonParser.decodeFromString(responseText)
    } catch (e: Exception) {
        logger.error("Error in delete: ${e.message}", e)
        throw e
    } finally {
        response?.cancel()
    }
}
