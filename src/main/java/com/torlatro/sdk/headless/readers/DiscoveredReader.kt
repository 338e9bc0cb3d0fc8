package com.torlatro.sdk.headless.readers

/**
 * A reader found by a discovery session, ready to be paired. [code] is the pairing code it shows,
 * [rssi] its Bluetooth signal strength.
 */
data class DiscoveredReader(
    val id: ReaderId,
    val name: String,
    val color: ReaderColor,
    val connectionType: ConnectionType,
    val address: String?,
    val model: ReaderModel,
    val isSignalConnected: Boolean,
    val rssi: Int?,
    val code: String?,
)
