/*
 * Declares the Bluetooth LE operations the card reader code relies on, each addressed by a Device:
 * scanning for given services as a Flow, connecting, waiting for and causing disconnection,
 * toggling notifications, and writing and reading characteristics. It also supplies one shared
 * BluetoothLeImpl for the whole process, built on Dispatchers.IO, a ManagerWrapperImpl over the
 * given context and the default Connection factory.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le

import android.content.Context
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.ManagerWrapperImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow

internal interface BluetoothLe {

    fun scan(services: Set<Service>): Flow<ScanResult>
    suspend fun connect(device: Device): Boolean
    suspend fun waitUntilDisconnection(device: Device)
    suspend fun disconnect(device: Device)

    suspend fun setNotificationsEnabled(
        device: Device,
        characteristic: Characteristic,
        descriptor: Descriptor,
        enabled: Boolean,
    ): Boolean

    suspend fun write(device: Device, characteristic: Characteristic, data: ByteArray): Boolean
    suspend fun read(device: Device, characteristic: Characteristic): ByteArray?
}

private const val MTU_SIZE_MAX = 512

/**
 * Holds the shared instance once built; it is only assigned inside the synchronized factory below,
 * so every later call returns that same object.
 */
private var bluetoothLE: BluetoothLe? = null

@Synchronized
internal fun createBluetoothLe(context: Context): BluetoothLe = bluetoothLE ?: BluetoothLeImpl(
    ioDispatcher = Dispatchers.IO,
    ManagerWrapperImpl(context),
    Connection.FactoryImpl()
).also { bluetoothLE = it }
