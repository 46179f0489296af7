package com.ralleren.tvtdeviceapi.domain.util

/**
 * Formate une URL cloud en ajoutant le préfixe https:// et le suffixe /TVToolsDeviceApi
 * Exemple: "abc123.example" -> "https://abc123.example/TVToolsDeviceApi"
 * @param cloudUrl l'URL cloud à formater
 * @return l'URL formatée avec https:// et /TVToolsDeviceApi
 */
fun formatCloudUrl(cloudUrl: String): String {
    return "https://$cloudUrl/TVToolsDeviceApi"
}
/**
 * Formate une URL cloud en ajoutant le préfixe https:// mais pas le suffixe de l'API
 */
fun formatCloudUrlWithoutApi(cloudUrl: String): String {
    return "https://$cloudUrl/"
}
