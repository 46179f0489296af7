package com.ralleren.tvtdeviceapi.domain.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Custom serializer that converts values that cannot be decoded (e.g. null) to 0
 * This allows existing model classes to avoid Int? declarations
 */
object NullToIntSerializer : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("NullToInt", PrimitiveKind.INT)
    
    /**
     * Any exception from decodeInt, not only one caused by null, yields 0, so a decoded 0 may also
     * mean a missing value.
     */
    override fun deserialize(decoder: Decoder): Int {
        return try {
            // Attempt to decode as Int
            decoder.decodeInt()
        } catch (e: Exception) {
            // If decoding fails (e.g., null value), return 0
            0
        }
    }
    
    /**
     * A null read earlier is therefore written back as 0.
     */
    override fun serialize(encoder: Encoder, value: Int) {
        encoder.encodeInt(value)
    }
}
