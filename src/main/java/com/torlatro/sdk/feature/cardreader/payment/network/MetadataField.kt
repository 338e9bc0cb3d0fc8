package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.Serializable

/**
 * Additional metadata fields about the payment.
 */
@Serializable
data class MetadataField(
    /**
     * The key for the metadata field.
     * Can be between 1-40 characters.
     */
    val key: String,
    /**
     * The value for the metadata field.
     * Can be between 1-500 characters.
     */
    val value: String
) {
    /**
     * Runs on construction and on deserialization, so an empty or overlong key or value throws
     * IllegalArgumentException.
     */
    init {
        require(key.length in 1..40) { "Metadata key must be between 1 and 40 characters" }
        require(value.length in 1..500) { "Metadata value must be between 1 and 500 characters" }
    }
}
