/*
 * Holds an AES IV, a public key and a crypto mode, read from and written to snake_case JSON keys.
 */
package com.ralleren.tvtdeviceapi.data.network.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All three fields lack defaults, so decoding fails when any of these keys is missing.
 */
@Serializable
data class CryptoParams(
    @SerialName("aes_iv") 
    val aesIv: String,
    @SerialName("public_key") 
    val publicKey: String,
    @SerialName("crypto_mode") 
    val cryptoMode: String
)
