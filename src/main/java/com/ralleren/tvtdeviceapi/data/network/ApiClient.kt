/*
 * Holds one process-wide Ktor HTTP client over OkHttp and wraps GET, POST, DELETE and
 * file-download requests in RxFlow. init must run before any request: it prepares SSL through
 * SslInitializer, then builds the client with timeouts, certificate pinning and connection rules,
 * and getHttp throws IllegalStateException before init and after shutdown. Each JSON call goes
 * through safeHttpCall, which reads the whole body as text, logs it, decodes it with jsonParser
 * into the reified type and cancels the response whatever the outcome. The base URL defaults to
 * the stored SERVER_URL preference, read again on every call.
 */
package com.ralleren.tvtdeviceapi.data.network

import android.content.Context
import com.ralleren.tvtdeviceapi.core.flow.RxFlow
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import com.ralleren.tvtdeviceapi.data.network.ssl.HttpsPolicy
import com.ralleren.tvtdeviceapi.data.network.ssl.SslInitializer
import com.ralleren.tvtdeviceapi.domain.mem.PreferenceKeys
import com.ralleren.tvtdeviceapi.domain.mem.Preferences
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.ConnectionPool
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {
    val logger: Logger by lazy { LoggerFactory.getLogger(ApiClient::class.java) }

    /**
     * Decodes responses in safeHttpCall; ignoreUnknownKeys lets extra server fields pass without
     * failing decoding. Request bodies are encoded by the separate Json instance given to
     * ContentNegotiation.
     */
    val jsonParser: Json = Json {
        prettyPrint = true
        isLenient = true
        ignoreUnknownKeys = true
    }

    /**
     * Null until init and set back to null by shutdown.
     */
    private var internalClient: HttpClient? = null

    @JvmStatic
    fun init(context: Context) {
        // A second init call does nothing, so SSL setup and client construction happen once per
        // client lifetime.
        if (internalClient != null)
            return

        // Must come before the builder, whose engine config reads
        // SslInitializer.certificatePinner().
        SslInitializer.init(context)

        internalClient = HttpClient(OkHttp) {
            install(ContentNegotiation) {
                json(
                    Json {
                        prettyPrint = true
                        isLenient = true
                        ignoreUnknownKeys = true
                    }
                )
            }

            engine {
                config {
                    connectTimeout(15, TimeUnit.SECONDS)
                    readTimeout(15, TimeUnit.SECONDS)
                    writeTimeout(15, TimeUnit.SECONDS)
                    // Bounds the whole call, including any retry, while the three timeouts above
                    // bound each phase separately.
                    callTimeout(30, TimeUnit.SECONDS)
                    // A 3xx reply is not followed; it reaches safeHttpCall as it is and is logged
                    // as an error.
                    followRedirects(false)
                    retryOnConnectionFailure(true)

                    certificatePinner(SslInitializer.certificatePinner())
                    connectionSpecs(HttpsPolicy.connectionSpecs)
                    protocols(HttpsPolicy.protocols)

                    // Keeps at most 5 idle connections, each for up to 5 minutes.
                    connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
                }
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun shutdown() {
        internalClient?.close()
        // Clearing the field lets a later init build a fresh client.
        internalClient = null
    }

    /**
     * Delegates to getHttp, so it throws the same exception when the client is absent.
     */
    val http: HttpClient @JvmName("http") get() = getHttp()

    fun getHttp(): HttpClient {
        return internalClient ?: throw IllegalStateException("ApiClient not initialized")
    }

    // Only textual or JSON bodies are logged verbatim; anything else is replaced by a placeholder.
    fun logResponseBody(statusCode: Int, contentType: String?, bodyText: String) {
        // For example, "application/json; charset=utf-8" contains "json" and is logged verbatim,
        // "image/png" gets the placeholder, and a missing header prints "unknown".
        val printable = if (contentType?.contains("text") == true || contentType?.contains("json") == true) {
            bodyText
        } else {
            "Unsupported format (${contentType ?: "unknown"})"
        }

        if (statusCode in 200..299) {
            logger.debug("Response: HTTP $statusCode")
            logger.debug("Response Body: $printable")
        } else {
            logger.error("Error Response: HTTP $statusCode")
            logger.error("Response Body: $printable")
        }
    }

    suspend inline fun <reified T> safeHttpCall(
        errorMessage: String,
        logRequest: () -> Unit = {},
        requestBuilder: () -> HttpResponse
    ): T {
        logRequest()
        // Declared outside try so finally can reach it; it stays null when requestBuilder throws,
        // leaving nothing to cancel.
        var response: HttpResponse? = null
        return try {
            response = requestBuilder()
            val bodyText = response.bodyAsText()
            logResponseBody(
                response.status.value,
                response.headers[HttpHeaders.ContentType],
                bodyText
            )
            // The status is never checked here, so a non-2xx body is decoded too and fails only if
            // it does not match T.
            val serializer = jsonParser.serializersModule.serializer<T>()
            jsonParser.decodeFromString(serializer, bodyText)
        } catch (e: Exception) {
            // The exception is logged and rethrown unchanged, so the RxFlow consumer receives the
            // original error.
            logger.error("$errorMessage: ${e.message}", e)
            throw e
        } finally {
            response?.cancel()
        }
    }

    inline fun <reified T> get(
        endpoint: String,
        queryParams: Map<String, String> = emptyMap(),
        serverUrl: String? = Preferences.getString(PreferenceKeys.SERVER_URL)
    ): RxFlow<T> = RxFlow {
        safeHttpCall<T>("GET $endpoint failed", { logger.debug("GET $serverUrl/$endpoint") }) {
            getHttp().get("$serverUrl/$endpoint") {
                url {
                    // Each entry is appended as a query parameter through Ktor's URL builder
                    // rather than concatenated into the string.
                    for ((key, value) in queryParams) {
                        parameters.append(key, value)
                    }
                }
            }
        }
    }

    inline fun <reified R, reified T> post(
        endpoint: String,
        body: T,
        queryParams: Map<String, String> = emptyMap(),
        serverUrl: String? = Preferences.getString(PreferenceKeys.SERVER_URL)
    ): RxFlow<R> = RxFlow {
        safeHttpCall<R>("POST $endpoint failed", { logger.debug("POST $serverUrl/$endpoint") }) {
            getHttp().post("$serverUrl/$endpoint") {
                url {
                    for ((key, value) in queryParams) {
                        parameters.append(key, value)
                    }
                }
                // Marking the body as JSON makes the ContentNegotiation serializer encode body of
                // type T.
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }

    inline fun <reified R> post(
        endpoint: String,
        queryParams: Map<String, String> = emptyMap(),
        serverUrl: String? = Preferences.getString(PreferenceKeys.SERVER_URL)
    ): RxFlow<R> = RxFlow {
        // Sends a POST with no body; only the query parameters carry data.
        safeHttpCall<R>("POST $endpoint failed", { logger.debug("POST $serverUrl/$endpoint") }) {
            getHttp().post("$serverUrl/$endpoint") {
                url {
                    for ((key, value) in queryParams) {
                        parameters.append(key, value)
                    }
                }
            }
        }
    }

    inline fun <reified R> delete(
        endpoint: String,
        queryParams: Map<String, String> = emptyMap(),
        serverUrl: String? = Preferences.getString(PreferenceKeys.SERVER_URL)
    ): RxFlow<R> = RxFlow {
        safeHttpCall<R>("DELETE $endpoint failed", { logger.debug("DELETE $serverUrl/$endpoint") }) {
            getHttp().delete("$serverUrl/$endpoint") {
                url {
                    for ((key, value) in queryParams) {
                        parameters.append(key, value)
                    }
                }
            }
        }
    }

    fun download(
        endpoint: String,
        queryParams: Map<String, String>,
        output: File,
        serverUrl: String? = Preferences.getString(PreferenceKeys.SERVER_URL)
    ): RxFlow<Unit> = RxFlow {
        // Bypasses safeHttpCall, so there is no body logging, no JSON decoding and no cancel in a
        // finally block.
        val response = getHttp().get("$serverUrl/$endpoint") {
            url {
                for ((key, value) in queryParams) {
                    parameters.append(key, value)
                }
            }
        }
        // Any status outside the success range becomes an IOException carrying the numeric code.
        if (!response.status.isSuccess()) {
            throw IOException("Download $endpoint failed: HTTP ${response.status.value}")
        }
        // The whole payload is held in memory as one byte array, and writeBytes replaces any
        // existing content of the file.
        output.writeBytes(response.body<ByteArray>())
    }
}
