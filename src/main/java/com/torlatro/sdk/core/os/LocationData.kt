/*
 * Plain holder for one location reading, built from an Android Location by toLocationData.
 */
package com.torlatro.sdk.core.os

class LocationData(
    val longitude: Double,
    val latitude: Double,
    val accuracy: Double,
    val elapsedRealtimeNanos: Long = 0,
    val provider: String? = null,
    val isMock: Boolean = false
)
