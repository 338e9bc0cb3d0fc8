package com.torlatro.sdk

import com.torlatro.sdk.headless.readers.BatteryInfo
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.ReaderColor
import com.torlatro.sdk.headless.readers.ReaderConnectionState
import com.torlatro.sdk.headless.readers.ReaderId
import com.torlatro.sdk.headless.readers.ReaderModel
import com.torlatro.sdk.headless.readers.ReaderSoftwareUpdateState

/**
 * A card reader with its connection state and hardware details.
 */
data class ActiveReader(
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
    val capabilities: ReaderCapabilities
)
