/*
 * Carries a serializable location fix, with accuracy serialized as accuracy_meters. Construction
 * rejects out-of-range coordinates.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GpsCoordinates(
    val longitude: Double,
    val latitude: Double,
    @SerialName("accuracy_meters")
    val accuracyMeters: Double? = null,
    val timestamp: String? = null,
) {
    init {
        // Bounds are inclusive, and require throws IllegalArgumentException, so a latitude of 90.5
        // or NaN fails construction.
        require(latitude in -90.0..90.0) { "Latitude must be between -90 and 90 degrees" }
        require(longitude in -180.0..180.0) { "Longitude must be between -180 and 180 degrees" }
    }
}
