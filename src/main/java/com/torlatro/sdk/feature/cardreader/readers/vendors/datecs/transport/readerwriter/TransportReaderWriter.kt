package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter

import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.Device
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbManager

/**
 * A `TransportReaderWriter` is an interface representing an entity
 * capable of reading and writing data over an established transport connection.
 */
internal interface TransportReaderWriter {
    /**
     * Bluetooth creation needs the reader model to choose a GATT UUID set; USB creation needs only
     * the device.
     */
    interface Factory {
        fun createBluetooth(device: Device, readerModel: ReaderModel): BluetoothPowerTransportReaderWriter
        fun createUsb(usbDevice: UsbDevice): TransportReaderWriter
    }

    class FactoryImpl(
        private val bluetoothLe: BluetoothLe,
        private val usbManager: UsbManager,
    ) : Factory {
        /**
         * Only DatecsV2 and DatecsV3 are accepted. Any other model throws IllegalArgumentException
         * before a transport object is built.
         */
        override fun createBluetooth(device: Device, readerModel: ReaderModel): BluetoothPowerTransportReaderWriter {
            // Each supported model maps to its own BluetoothUUIDs entry, so adding a model means
            // adding both an entry and a branch here.
            val ds: BluetoothUUIDs = when (readerModel) {
                ReaderModel.DatecsV3 -> BluetoothUUIDs.V3
                ReaderModel.DatecsV2 -> BluetoothUUIDs.V2
                else -> throw IllegalArgumentException("Unsupported reader model")
            }
            return BluetoothTransportReaderWriter(bluetoothLe, device, ds)
        }
        /**
         * Dock and plain USB readers both come through here; the device itself tells them apart.
         */
        override fun createUsb(usbDevice: UsbDevice): TransportReaderWriter {
            return UsbTransportReaderWriter(usbManager, usbDevice)
        }
    }

    /**
     * Gives a [TransportType] enum that describes the type of current connection.
     * @return The type of the connection, i.e Bluetooth, Usb etc.
     */
    val type: TransportType

    /**
     * Gives a [ReaderTransportType] sealed class that describes the type of current connection.
     * @return A Bluetooth, Usb etc reader type.
     */
    val asTransportType: ReaderTransportType

    /**
     * Writes a specific byte array to the reader.
     * @param data The byte array representing the command to be written.
     * @return True if the write was successful, otherwise false.
     */
    suspend fun write(data: ByteArray): Boolean

    /**
     * Reads a byte array from the reader.
     * @return the data read from reader.
     */
    suspend fun read(): ByteArray?

    /**
     * Disconnects the transport from reader.
     */
    suspend fun disconnect()
}
