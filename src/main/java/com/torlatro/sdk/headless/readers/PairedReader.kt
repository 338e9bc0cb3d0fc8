package com.torlatro.sdk.headless.readers

/**
 * A reader paired with the app, with its connection, software and battery as last seen.
 */
data class PairedReader(
    val id: ReaderId,
    val state: ReaderConnectionState,
    val name: String,
    val model: ReaderModel,
    val color: ReaderColor,
    val serialNumber: String?,
    val paVersion: String?,
    val firmwareVersion: String?,
    val bluetoothVersion: String?,
    val connectionType: ConnectionType,
    val battery: BatteryInfo?,
    val update: ReaderSoftwareUpdateState,
    val tag: String,
)
