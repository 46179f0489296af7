package com.ralleren.tvtdeviceapi.data.network.ssl

import java.net.URI
import java.net.URISyntaxException

/**
 * Shared URL validation checks.
 */
object HostPolicy {
    /** Enforce HTTPS presence. */
    fun requireHttps(url: String) {
        require(url.startsWith("https://")) { "Cleartext HTTP is not permitted: $url" }
    }

    /** Enforce a non-null/blank hostname presence. */
    @Throws(URISyntaxException::class)
    fun requireHostname(url: String) {
        val uri = URI(url)
        require(!uri.host.isNullOrBlank()) { "Hostname is required: $url" }
    }
}
