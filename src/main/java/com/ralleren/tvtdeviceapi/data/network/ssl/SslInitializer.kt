package com.ralleren.tvtdeviceapi.data.network.ssl

import android.content.Context
import com.ralleren.tvtdeviceapi.core.logging.core.Logger
import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmStatic
import okhttp3.CertificatePinner

/**
 * Holds and exposes CertificatePinner built from the bundled pins JSON resources.
 * Only the first initialization takes effect; later calls are ignored.
 */
object SslInitializer {

    /**
     * Stays null until init publishes a pinner.
     */
    private val ref = AtomicReference<CertificatePinner>()
    private val initialized = AtomicBoolean(false)

    /**
     * Build the pinner and publish it to [certificatePinner].
     */
    @JvmStatic
    fun init(context: Context) {
        // get() skips the CAS once set, and compareAndSet lets exactly one caller through to
        // build.
        if (initialized.get() || !initialized.compareAndSet(false, true)) return

        val logger: Logger = LoggerFactory.getLogger(SslInitializer::class.java)
        val loader = PinsConfigLoader()
        // A missing resource or malformed JSON throws out of init here.
        val rules = loader.loadAll(context)

        val pinner = CertificatePinnerFactory.from(rules)
        // certificatePinner() throws until this set has run.
        ref.set(pinner)
        logger.info("[TLS] Loaded ${rules.size} pin rule(s): ${rules.joinToString { it.pattern }}")
    }

    /** Returns the pinner built by [init]. */
    fun certificatePinner(): CertificatePinner =
        ref.get() ?: error("SslInitializer not initialized. Call init() first.")
}
