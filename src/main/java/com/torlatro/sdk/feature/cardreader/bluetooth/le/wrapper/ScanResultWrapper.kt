/*
 * Read-only view of one BLE scan result, exposing device identity and advertised data as plain
 * types, tagged with whether the device appeared or was lost.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import android.bluetooth.BluetoothClass
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType

internal interface ScanResultWrapper {
    val address: String
    val bluetoothClass: BluetoothClass
    val manufacturerData: SparseArray<ByteArray>
    val name: String
    val rssi: Short
    val services: List<String>
    val type: ScanResultType
}
