package com.ralleren.tvtdeviceapi.data.network.ssl

import okhttp3.CertificatePinner

object CertificatePinnerFactory {

    /**
     * Build an OkHttp CertificatePinner from [rules]:
     * each pin of a rule becomes builder.add(pattern, pin)
     */
    fun from(rules: List<DomainPin>): CertificatePinner {
        // Pins for a pattern are added one by one; empty rules give a pinner that checks nothing.
        val b = CertificatePinner.Builder()

        for (rule in rules) {
            for (pin in rule.pins) {
                b.add(rule.pattern, pin)
            }
        }

        return b.build()
    }
}
