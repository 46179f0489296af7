package com.ralleren.tvtdeviceapi.data.network.ssl

import android.annotation.SuppressLint
import android.content.Context
import com.ralleren.tvslide4droid.R
import kotlinx.serialization.json.Json

/**
 * Loads TLS certificate pins from raw resources declared in `R.array.tls_pins_files`.
 *
 * Supports multiple JSON files; pins for the same domain pattern are merged (de-duplicated).
 */
class PinsConfigLoader(
    private val json: Json = Json { ignoreUnknownKeys = true }
) {

    /**
     * Read all pins JSON files and produce a merged list of [DomainPin].
     */
    fun loadAll(context: Context): List<DomainPin> {
        val names = context.resources.getStringArray(R.array.tls_pins_files).toList()
        // The linked map keeps patterns in first-seen order, and the sets drop duplicate pins
        // across files.
        val map = linkedMapOf<String, MutableSet<String>>()

        for (name in names) {
            @SuppressLint("DiscouragedApi")
            val resId = context.resources.getIdentifier(name, "raw", context.packageName)
            // getIdentifier returns 0 for an unknown name, so a listed file can never be skipped
            // silently.
            require(resId != 0) { "Missing raw resource: $name" }

            context.resources.openRawResource(resId).use { ins ->
                val text = ins.readBytes().decodeToString()
                val parsed = json.decodeFromString(TlsPinsFile.serializer(), text)
                for (d in parsed.domains) {
                    // A pattern repeated across files becomes one rule, with pins in first-seen
                    // order.
                    map.getOrPut(d.pattern) { mutableSetOf() }.addAll(d.pins)
                }
            }
        }

        return map.map { (p, pins) -> DomainPin(p, pins.toList()) }
    }
}
