package com.torlatro.sdk.feature.qrc.model

/**
 * Where the merchant is when QR-code payments are activated, in degrees.
 */
data class QrcCoordinates(val latitude: Double, val longitude: Double)
