/*
 * Wraps the server's notification endpoints as RxFlow values that each send one HTTP request and
 * decode the JSON reply. Each public function turns its arguments into query parameters or a JSON
 * body and passes them to one of three private helpers: a POST without a body, a POST with a
 * serialized body, or a DELETE. Each helper reads the server URL from Preferences when it is
 * called. Inside the flow it joins that URL to the endpoint path, sends the request through
 * ApiClient's shared client, logs the reply and decodes it with ApiClient's parser. Errors are
 * logged and rethrown, and the response is cancelled whether the request succeeds or fails.
 */
package com.ralleren.tvtdeviceapi.data.network.service

import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.data.network.ApiClient
import com.ralleren.tvtdeviceapi.data.network.dto.EmailRequestDto
import com.ralleren.tvtdeviceapi.data.network.dto.Response
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.coroutines.cancel
import kotlinx.serialization.decodeFromString

object NotificationService {
    private const val NOTIFICATION_BASE_PATH = "api/Notification"

    /**
     * Paths have no leading slash because each helper puts one between the stored server URL and
     * the path, so a stored URL S becomes "S/api/Notification/sendgeneralcommand".
     */
    private const val SEND_GENERAL_COMMAND_ENDPOINT = "api/Notification/sendgeneralcommand"
    private const val BOOKING_NOTIFICATIONS_ENDPOINT = "api/Notification/bookingnotifications"
    private const val ACKNOWLEDGE_MESSAGE_ENDPOINT = "api/Notification/acknowledgemessage"
    private const val DELETE_MESSAGE_ENDPOINT = "api/Notification/deletemessage"
    private const val SAVE_POLL_ENDPOINT = "api/Notification/savepoll"
    private const val SEND_EMAIL_ENDPOINT = "api/Notification/sendemail"
    private const val SYNC_PULL_MODE_ENDPOINT = "api/Notification/syncpullmode"
    private const val STATISTICS_ENDPOINT = "api/Notification/statistics"
    private const val USER_STATS_ENDPOINT = "api/Notification/userstats"

    /**
     * Send a general command
     * @param command The command to send
     */
    @JvmStatic
    fun sendGeneralCommand(command: String): RxFlow<Response> = postAction(
        endpoint = SEND_GENERAL_COMMAND_ENDPOINT,
        queryParams = mapOf("command" to command)
    )

    /**
     * Trigger booking notifications for the given rooms
     * @param roomIds Room IDs
     */
    @JvmStatic
    fun bookingNotifications(roomIds: String): RxFlow<Response> = postAction(
        endpoint = BOOKING_NOTIFICATIONS_ENDPOINT,
        queryParams = mapOf("roomIds" to roomIds)
    )

    /**
     * Record message acknowledgement from a device
     * @param deviceId Device ID that acknowledged the message
     * @param messageId Message ID that was acknowledged
     * @param answer Selected answer
     */
    @JvmStatic
    fun acknowledgeMessage(deviceId: Int, messageId: Int, answer: Int): RxFlow<Response> = postAction(
        endpoint = ACKNOWLEDGE_MESSAGE_ENDPOINT,
        queryParams = mapOf(
            "deviceId" to deviceId.toString(),
            "messageId" to messageId.toString(),
            "answer" to answer.toString()
        )
    )

    /**
     * Delete message from a device
     * @param deviceId Device ID
     * @param messageId Message ID to delete
     */
    @JvmStatic
    fun deleteMessage(deviceId: Int, messageId: Int): RxFlow<Response> = deleteAction(
        endpoint = DELETE_MESSAGE_ENDPOINT,
        queryParams = mapOf(
            "deviceId" to deviceId.toString(),
            "messageId" to messageId.toString()
        )
    )

    /**
     * Save poll data
     * @param pollData Poll data
     */
    @JvmStatic
    fun savePoll(pollData: String): RxFlow<Response> = postAction(
        endpoint = SAVE_POLL_ENDPOINT,
        queryParams = mapOf("pollData" to pollData)
    )

    /**
     * Send email
     * @param emailData EmailRequestDto sent as the JSON request body
     */
    @JvmStatic
    fun sendEmail(emailData: EmailRequestDto): RxFlow<Response> = postAction(
        endpoint = SEND_EMAIL_ENDPOINT,
        data = emailData
    )

    /**
     * Sync pull mode configuration
     * @param pullModeName Name of the pull mode configuration
     * @param scheduleLevels Schedule levels
     */
    @JvmStatic
    fun syncPullMode(pullModeName: String, scheduleLevels: String): RxFlow<Response> = postAction(
        endpoint = SYNC_PULL_MODE_ENDPOINT,
        queryParams = mapOf(
            "pullModeName" to pullModeName,
            "scheduleLevels" to scheduleLevels
        )
    )

    /**
     * Post statistics
     * @param deviceId The device ID sending the statistics
     * @param statsData Stats data
     */
    @JvmStatic
    fun statistics(deviceId: Int, statsData: String): RxFlow<Response> = postAction(
        endpoint = STATISTICS_ENDPOINT,
        queryParams = mapOf(
            "deviceId" to deviceId.toString(),
            "statsData" to statsData
        )
    )

    /**
     * Upload user stats
     * @param fileName Name of the file
     * @param data Data
     */
    @JvmStatic
    fun userStats(fileName: String, data: String): RxFlow<Response> = postAction(
        endpoint = USER_STATS_ENDPOINT,
        queryParams = mapOf(
            "fileName" to fileName,
            "data" to data
        )
    )

    // POST without a request body; parameters go in the query string
    private inline fun <reified T> postAction(
        endpoint: String,
        queryParams: Map<String, String>
    ): RxFlow<T> {
        // The URL is read outside the flow block and captured by the lambda, so a flow built
        // before the preference changes still uses the old value.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            // This throw comes before the try, so the catch below does not log it.
            if (serverUrl == null) {
                throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
            }
            val fullUrl = "$serverUrl/$endpoint"
            ApiClient.logger.debug("POST Request (No Body): $fullUrl")
            ApiClient.logger.debug("Query Params: $queryParams")
            var response: HttpResponse? = null
            try {
                response = ApiClient.http.post {
                    url(fullUrl)
                    contentType(ContentType.Application.Json)
                    url {
                        // Ktor encodes each appended value when it builds the URL, so free-form
                        // strings such as pollData, statsData or data can contain spaces or '&'.
                        queryParams.forEach { (key, value) -> parameters.append(key, value) }
                    }
                }
                // The body is read as text once so the same string can be logged and then decoded;
                // the status code is only passed to the logger here.
                val body = response.bodyAsText()
                ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], body)
                // This is the last expression of the try, so the decoded value is the flow block's
                // result. Because the helper is inline with reified T, it can decode the caller's
                // concrete type, which is Response for every public function.
                ApiClient.jsonParser.decodeFromString<T>(body)
            } catch (e: Exception) {
                // The same exception is rethrown after logging, so subscribers see its original
                // type and message.
                ApiClient.logger.error("Error in post: ${e.message}", e)
                throw e
            } finally {
                // The finally block runs after both success and failure. Response is still null if
                // post itself threw, hence the safe call; otherwise the response's coroutine scope
                // is cancelled once the body has been consumed.
                response?.cancel()
            }
        }
    }

    // POST with a JSON request body
    private inline fun <reified T, reified B> postAction(
        endpoint: String,
        data: B,
        queryParams: Map<String, String> = emptyMap()
    ): RxFlow<T> {
        // As in the body-less variant, the URL is captured when the flow is built, not when it
        // runs.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            if (serverUrl == null) {
                throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
            }
            val fullUrl = "$serverUrl/$endpoint"
            ApiClient.logger.debug("POST Request: $fullUrl")
            ApiClient.logger.debug("Query Params: $queryParams")
            // The body is logged through its toString, so what appears here depends on how B
            // implements it.
            ApiClient.logger.debug("Request Body: $data")
            var response: HttpResponse? = null
            try {
                response = ApiClient.http.post {
                    url(fullUrl)
                    contentType(ContentType.Application.Json)
                    // Because the helper is inline with reified B, setBody receives the body's
                    // exact type, which the client uses to serialize data as JSON.
                    setBody(data)
                    url {
                        // queryParams defaults to an empty map, so sendEmail sends only the JSON
                        // body and adds nothing to the query string.
                        queryParams.forEach { (key, value) -> parameters.append(key, value) }
                    }
                }
                val body = response.bodyAsText()
                ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], body)
                ApiClient.jsonParser.decodeFromString<T>(body)
            } catch (e: Exception) {
                ApiClient.logger.error("Error in post: ${e.message}", e)
                throw e
            } finally {
                response?.cancel()
            }
        }
    }

    /**
     * This DELETE variant sets no content type and no body; everything, such as deviceId and
     * messageId, travels in the query string.
     */
    private inline fun <reified T> deleteAction(
        endpoint: String,
        queryParams: Map<String, String>
    ): RxFlow<T> {
        // The URL is captured at call time, the same way as in the POST helpers.
        val serverUrl = Preferences.getString(PreferenceKeys.SERVER_URL)
        return RxFlow {
            if (serverUrl == null) {
                throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")
            }
            val fullUrl = "$serverUrl/$endpoint"
            ApiClient.logger.debug("DELETE Request: $fullUrl")
            ApiClient.logger.debug("Query Params: $queryParams")
            var response: HttpResponse? = null
            try {
                response = ApiClient.http.delete {
                    url(fullUrl)
                    url {
                        queryParams.forEach { (key, value) -> parameters.append(key, value) }
                    }
                }
                // The reply is read, logged and decoded exactly as in the POST helpers, so
                // deleteMessage also yields a Response.
                val body = response.bodyAsText()
                ApiClient.logResponseBody(response.status.value, response.headers[HttpHeaders.ContentType], body)
                ApiClient.jsonParser.decodeFromString<T>(body)
            } catch (e: Exception) {
                // The log text says "delete", which tells these failures apart from the POST
                // helpers' "Error in post" entries.
                ApiClient.logger.error("Error in delete: ${e.message}", e)
                throw e
            } finally {
                // This cancels the response in every outcome, the same way as the POST helpers.
                response?.cancel()
            }
        }
    }
}
