/*
 * Sends body by POST as JSON to the stored server URL joined with an endpoint, with query
 * parameters added, and decodes the JSON reply text into R. It mirrors the GET helper: a null
 * server URL throws IllegalStateException, the request and response are logged through ApiClient,
 * errors are logged and rethrown, and the response is cancelled in finally.
 */
package com.ralleren.tvtdeviceapi.data.network

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.cancel

internal suspend inline fun <reified T, reified R> postRequest(
    serverUrl: String?,
    endpoint: String,
    queryParams: Map<String, String>,
    body: T,
): R {

    val fullUrl = checkNotNull(serverUrl) {
        "Server URL was null. Maybe you forgot to store it in Preferences ?"
    } + "/$endpoint"

    ApiClient.logger.debug("POST Request: $fullUrl")
    ApiClient.logger.debug("Query Params: $queryParams")
    ApiClient.logger.debug("Request Body: $body")

    var response: HttpResponse? = null
    try {
        response = ApiClient.http.post(fullUrl) {
            contentType(ContentType.Application.Json)
            // The JSON content type is set first so the client's JSON handling serializes body; T
            // is reified so its type reaches setBody.
            setBody(body)
            url {
                queryParams.forEach { (key, value) ->
                    parameters.append(key, value)
                }
            }
        }
        val responseBody: String = response.bodyAsText()
        ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], responseBody)

        return ApiClient.jsonParser.decodeFromString<R>(responseBody)
    }
    catch(e: Exception) {
        ApiClient.logger.error("Error in post: ${e.message}", e)
        throw e
    } finally {
        // response stays null if post itself threw, so cancel runs only once a response was
        // received.
        response?.cancel()
    }
}
