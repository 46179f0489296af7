package com.ralleren.tvtdeviceapi.data.network.ssl

import okhttp3.ConnectionSpec
import okhttp3.Protocol

/**
 * Centralized protocol and cipher policies for OkHttp.
 */
object HttpsPolicy {

    /**
     * Allowed ConnectionSpec(s) used by the client.
     *
     * We use Modern TLS, which allows TLS 1.3 (if supported by the server)
     * and modern TLS 1.2 cipher suites.
     */
    val connectionSpecs: List<ConnectionSpec> =
        listOf(ConnectionSpec.MODERN_TLS)

    /**
     * Protocols preferred for negotiation.
     * HTTP/2 is accepted if server offers it; otherwise backs off to HTTP/1.1.
     */
    val protocols: List<Protocol> =
        listOf(Protocol.HTTP_2, Protocol.HTTP_1_1)
}
