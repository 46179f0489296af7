package com.ralleren.tvtdeviceapi.domain.mem

/**
 * Enum listant toutes les clés utilisées pour le stockage des préférences dans SharedPreferences.
 *
 * Chaque clé correspond à un paramètre de configuration de l'API TVTDeviceApi
 * (URL serveur, tokens, informations device, etc.).
 *
 * @property key Représente la clé interne utilisée dans SharedPreferences.
 */
enum class PreferenceKeys(val key: String) {

    // ─────────────── Gestion du cycle de vie / état ───────────────
    IS_DIRTY("isDirty"),
    /**
     * The string in parentheses is the name persisted in SharedPreferences; changing it leaves
     * values stored under the old name unreadable, while the constant name itself can change
     * freely.
     */
    IS_NEW_API_CONFIGURED("isNewApiConfigured"),

    // ─────────────── Serveur principal ───────────────
    SERVER_URL("serverUrl"),
    LICENCE_SERVER_URL("licenceServerUrl"),
    USE_PRIVATE_SERVER("usePrivateServer"),

    // ─────────────── Token ───────────────
    REFRESH_TOKEN("refreshToken"),
    ACCESS_TOKEN("accessToken"),
    ACCESS_TOKEN_EXPIRATION_DATE("accessTokenExpirationDate"),

    TOKEN_TYPE("tokenType"),
    TOKEN_EXPIRES_IN("tokenExpiresIn"),
    TOKEN_USERNAME("tokenUsername"),

    // ─────────────── Sécurité / chiffrement ───────────────
    IS_TRUSTED_DEVICE("isTrustedDevice"),
    CRYPTO_AES_IV("cryptoAesIv"),
    CRYPTO_PUBLIC_KEY("cryptoPublicKey"),
    CRYPTO_MODE("cryptoMode"),

    // ─────────────── Licence ───────────────
    LICENCE("licence"),

    // ─────────────── Device / entreprise ───────────────
    DEVICE_ID("deviceId"),
    DEVICE_NAME("deviceName"),
    COMPANY_ID("companyId"),

    // ─────────────── Données métier ───────────────
    SCHEDULE_LEVEL_ID("scheduleLevelId"),
    /**
     * Declaration order sets the row order in Preferences.log(), which lists every entry.
     */
    SCHEDULE_LEVEL_NAME("scheduleLevelName")
}
