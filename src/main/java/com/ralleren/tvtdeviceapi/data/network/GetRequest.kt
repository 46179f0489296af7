/*
 * Performs a GET on the stored server URL joined with an endpoint, logs the request and raw
 * response through ApiClient, and decodes the body text as JSON into the reified type T. Any
 * failure is logged and rethrown, and a received response is cancelled on every path.
 */
package com.ralleren.tvtdeviceapi.data.network

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.cancel

internal suspend inline fun <reified T> getRequest(
    serverUrl: String?,
    endpoint: String,
    queryParams: Map<String, String>
): T {

    // A null serverUrl throws IllegalStateException before any logging or network call; otherwise
    // an endpoint of status yields serverUrl/status.
    val fullUrl = checkNotNull(serverUrl) {
        "Server URL was null. Maybe you forgot to store it in Preferences ?"
    } + "/$endpoint"


    ApiClient.logger.debug("GET Request: $fullUrl")
    ApiClient.logger.debug("Query Params: $queryParams")

    var response: HttpResponse? = null
    try {
        response = ApiClient.http.get(fullUrl) {
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
        }
        val responseBody = response.bodyAsText()
        ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], responseBody)

        return ApiClient.jsonParser.decodeFromString<T>(responseBody)
    } catch (e: Exception) {
        ApiClient.logger.error("Error in get: ${e.message}", e)
        throw e
    }
    finally {
        response?.cancel()
    }
}
