package com.ralleren.services.deviceid

/**
 * Declared non-null, so implementations must return a fallback string instead of null.
 */
interface DeviceIdProvider {
    /**
     * Retourne un identifiant unique pour l'appareil.
     * - Utilise ANDROID_ID en priorité (disponible sans permission).
     * - Fallback vers serial si nécessaire.
     */
    fun getUniqueDeviceId(): String
}
