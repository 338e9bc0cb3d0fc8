package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.os.ParcelUuid
import android.util.SparseArray
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import java.util.UUID

@SuppressLint("NewApi")
class ScanResultImpl(record: android.bluetooth.le.ScanResult) : ScanResult {
    override val name: String?

    override val address: String

    override val rssi: Short

    override val bluetoothClass: BluetoothClass

    override val manufacturerData: SparseArray<ByteArray>

    override val services: List<UUID>

    init {
        // scanRecord may be null: name falls back to the device name, other fields to empty.
        record.scanRecord.let {
            name = it?.deviceName ?: record.device?.name
            manufacturerData = it?.manufacturerSpecificData ?: SparseArray()
            services = it?.serviceUuids?.map(ParcelUuid::getUuid) ?: emptyList()
        }
        // A result without device or address throws IllegalArgumentException.
        record.device?.let {
            bluetoothClass = it.bluetoothClass
            address = it.address ?: throw IllegalArgumentException()
        } ?: throw IllegalArgumentException()
        // toShort keeps -32768..32767 unchanged, which covers RSSI in dBm.
        rssi = record.rssi.toShort()
    }
}
