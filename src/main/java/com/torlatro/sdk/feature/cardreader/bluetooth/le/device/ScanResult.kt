/*
 * One scan event: whether a device was added or deleted, plus its address, name, signal strength,
 * class, manufacturer data and service UUIDs.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.device

import android.bluetooth.BluetoothClass
import android.util.SparseArray

internal data class ScanResult(
    val type: ScanResultType,
    val address: String,
    val name: String,
    val rssi: Short,
    val bluetoothClass: BluetoothClass?,
    val manufacturerData: SparseArray<ByteArray>,
    val services: List<String>,
)
