/*
 * Streams a GET response into a local file, building the URL from the server URL and endpoint and
 * appending the query parameters. It then branches on the status code. A 404 becomes
 * FileNotFoundException, any 2xx response is copied to dest, and other codes raise
 * RuntimeException carrying the response text. The response is cancelled in finally in every
 * outcome.
 */
package com.ralleren.tvtdeviceapi.data.network

import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.cancel

suspend fun ApiClient.download(
    serverUrl: String?,
    endpoint: String,
    queryParams: Map<String, String>,
    dest: File
) {
    val url = serverUrl?.let { "$it/$endpoint" }
        ?: throw IllegalStateException("Server URL was null. Maybe you forgot to store it in Preferences ?")

    logger.debug("Téléchargement depuis $url")
    logger.debug("Query Params: $queryParams")
    logger.debug("Destination: ${dest.absolutePath}")

    var response: io.ktor.client.statement.HttpResponse? = null
    try {
        response = http.get(url) {
            url {
                for ((key, value) in queryParams) {
                    parameters.append(key, value)
                }
            }
        }

        val statusCode = response.status.value

        if (statusCode == 404) {
            // Falls back to the full URL when no fileName query parameter was passed.
            val fileName = queryParams["fileName"] ?: url
            logger.warning("Fichier non trouvé (404): $fileName")
            throw FileNotFoundException("File not found on server: $fileName")
        }

        if (statusCode in 200..299) {
            // utilise bodyAsChannel() pour un flux streaming
            val input = response.bodyAsChannel().toInputStream()

            // Both streams are closed by use even if the copy fails, and FileOutputStream replaces
            // any existing content of dest.
            input.use { stream ->
                FileOutputStream(dest).use { out -> stream.copyTo(out) }
            }

            logger.debug("Téléchargement terminé: ${dest.absolutePath}")
        } else {
            val errorBody = response.bodyAsText()
            logger.error("Erreur HTTP $statusCode lors du téléchargement: $errorBody")
            throw RuntimeException("HTTP error $statusCode: $errorBody")
        }
    } catch (e: FileNotFoundException) {
        // This handler comes before the generic one, so a 404 is rethrown without also being
        // logged as an error.
        throw e
    } catch (e: Exception) {
        logger.error("Erreur lors du téléchargement depuis $endpoint: ${e.message}", e)
        throw e
    } finally {
        response?.cancel()
    }
}
