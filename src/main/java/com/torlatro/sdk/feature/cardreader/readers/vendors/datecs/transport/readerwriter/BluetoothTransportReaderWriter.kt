/*
 * Binds one Bluetooth LE device to five characteristics named by a BluetoothUUIDs set and turns
 * each transport call into a single BluetoothLe call on the matching one. Reads come from the rx
 * characteristic and writes go to tx, while cn and pw get their own reads, plus a write for cn.
 * Notification setup subscribes pw, cn and rx through one shared descriptor, and disconnect hands
 * the device back to BluetoothLe.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.Characteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.characteristic.descriptor.Descriptor
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

internal class BluetoothTransportReaderWriter(
    private val bluetooth: BluetoothLe,
    private val device: Device,
    bluetoothUUIDs: BluetoothUUIDs,
) : BluetoothPowerTransportReaderWriter {
    override val type: TransportType = TransportType.Bluetooth

    private val service = Service(bluetoothUUIDs.serviceUUID.toString())
    /**
     * The rx characteristic carries incoming data; read() uses it, and so does the last
     * notification subscription.
     */
    private val dataRead = Characteristic(bluetoothUUIDs.rxCharacteristicUUID.toString())
    private val dataWrite = Characteristic(bluetoothUUIDs.txCharacteristicUUID.toString())
    private val cn = Characteristic(bluetoothUUIDs.cnCharacteristicUUID.toString())
    private val pw = Characteristic(bluetoothUUIDs.pwCharacteristicUUID.toString())
    private val notificationDescriptor = Descriptor(DESCRIPTOR_NOTIFICATION.toString())

    override suspend fun disconnect() {
        bluetooth.disconnect(device)
    }

    // Enables notifications on pw, cn and data read in turn, stopping at the first failure.
    override suspend fun enableNotifications(): Boolean {
        val pwResult = bluetooth.setNotificationsEnabled(device, pw, notificationDescriptor, true)
        if (pwResult.not()) {
            return false
        }

        val cnResult = bluetooth.setNotificationsEnabled(device, cn, notificationDescriptor, true)
        if (cnResult.not()) {
            return false
        }


        // The last subscription's result is returned directly, so true means all three
        // subscriptions succeeded.
        return bluetooth.setNotificationsEnabled(device, dataRead, notificationDescriptor, true)
    }

    /**
     * Reports the plain Bluetooth variant, which carries no USB device.
     */
    override val asTransportType: ReaderTransportType
        get() = ReaderTransportType.Bluetooth

    override suspend fun read(): ByteArray? {
        return bluetooth.read(device, dataRead)
    }

    override suspend fun readCn(): ByteArray? {
        return bluetooth.read(device, cn)
    }

    override suspend fun readPw(): ByteArray? {
        return bluetooth.read(device, pw)
    }

    override suspend fun write(data: ByteArray): Boolean {
        return bluetooth.write(device, dataWrite, data)
    }

    /**
     * Unlike write, this targets cn rather than tx.
     */
    override suspend fun writeCn(data: ByteArray): Boolean {
        return bluetooth.write(device, cn, data)
    }
}
