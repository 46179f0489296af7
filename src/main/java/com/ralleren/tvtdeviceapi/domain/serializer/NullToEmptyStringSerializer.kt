package com.ralleren.tvtdeviceapi.domain.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer that converts values that cannot be decoded (e.g. null) to empty strings
 * This allows existing model classes to avoid String? declarations
 */
object NullToEmptyStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("NullToEmptyString", PrimitiveKind.STRING)
    
    /**
     * Any exception from decodeString, not only one caused by null, yields "" so the whole decode
     * does not fail.
     */
    override fun deserialize(decoder: Decoder): String {
        return try {
            // Attempt to decode as string
            decoder.decodeString()
        } catch (e: Exception) {
            // If decoding fails (e.g., null value), return empty string
            ""
        }
    }
    
    /**
     * A null read earlier is therefore written back as "" rather than null.
     */
    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value)
    }
}
