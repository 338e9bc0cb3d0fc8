package com.torlatro.sdk.feature.cardreader.bluetooth.le.device

/**
 * A Bluetooth LE device, identified by its MAC address.
 */
data class Device(val id: String)
