package com.ralleren.tvtdeviceapi.domain.mem

import com.ralleren.tvtdeviceapi.core.logging.factory.LoggerFactory
import kotlin.jvm.JvmStatic

/**
 * Objet responsable du chargement des préférences par défaut de l'API TVTDeviceApi.
 *
 * Cet objet fournit une méthode utilitaire [populate] permettant d'écrire
 * les préférences de base, en écrasant les valeurs existantes.
 *
 * Il permet notamment de :
 * - Définir les flags d'état (`IS_DIRTY`, `IS_NEW_API_CONFIGURED`)
 * - Initialiser l'URL du serveur de licence
 *
 * L'objet utilise un logger dédié via [LoggerFactory] pour tracer les opérations
 * de chargement des valeurs par défaut.
 *
 * @see PreferenceKeys
 * @see Preferences
 */
internal object DefaultPreferences {

    /** URL par défaut du serveur de licence. */
    const val DEFAULT_LICENCE_SERVER_URL = "https://cloud5.vendor.example/TVToolsDeviceApi"

    /**
     * Initialise les préférences par défaut.
     *
     * @param preference Instance de [Preferences] à remplir.
     *
     * @see Preferences.set
     */
    @JvmStatic
    fun populate(preference: Preferences) {
        // Every call overwrites the three values below, so flags set earlier go back to false and
        // any other licence URL is replaced.
        val logger = LoggerFactory.getLogger(DefaultPreferences::class.java)
        logger.debug("Loading default API preferences.")

        // Booleans are stored as the strings "true" and "false", which getBoolean parses back
        // strictly.
        Preferences.set(PreferenceKeys.IS_DIRTY, false)
        Preferences.set(PreferenceKeys.IS_NEW_API_CONFIGURED, false)
        Preferences.set(PreferenceKeys.LICENCE_SERVER_URL, DEFAULT_LICENCE_SERVER_URL)
    }

}
