/*
 * Adapts a platform ScanResult to ScanResultWrapper by reading through to it on every property
 * access. Gaps are filled with empty defaults, except the address, which throws when no device is
 * attached.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import android.bluetooth.BluetoothClass
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType

internal class ScanResultWrapperImpl(private val context: Context, private val scanResult: ScanResult, override val type: ScanResultType) :
    ScanResultWrapper {

    override val address: String
        get() = scanResult.device?.address ?: throw IllegalArgumentException()

    override val bluetoothClass: BluetoothClass
        get() = scanResult.device.bluetoothClass

    override val manufacturerData: SparseArray<ByteArray>
        get() = scanResult.scanRecord?.manufacturerSpecificData ?: SparseArray()

    /**
     * Prefers the advertised name from the scan record, then the device's own name, else an empty
     * string.
     */
    override val name: String
        get() = scanResult.scanRecord?.deviceName ?: scanResult.device?.name ?: ""

    override val rssi: Short
        get() = scanResult.rssi.toShort()

    override val services: List<String>
        get() = scanResult.scanRecord?.serviceUuids?.map { it.toString() } ?: emptyList()
}
