/*
 * Sends data to one write-only BLE characteristic. Writers from newWriter share one writer that
 * the factory builds around writeValue, which hands each slice of a chunk to writeData on the
 * connection. Each writer adds a usage when it is created and releases it when closed. Errors,
 * closing and write confirmations go to the shared writer, and an incoming value throws because
 * this type has no readers.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.util.UUID

internal class WritableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory,
    private val mtu: Int = 20
) : WritableCharacteristic, BleCharacteristic {

    override val uuid: UUID = characteristic.uuid

    // The last chunk of the data is written with response, the others without
    private fun writeValue(dataWriter: DataWriter, data: DataChunk, fromIndex: Int, toIndex: Int): Boolean {
        // If a 50-byte chunk goes out as slices 0..20, 20..40 and 40..50, only the last slice,
        // ending at data.size, is sent with response.
        val writeType = if (toIndex == data.size) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        gatt.writeData(characteristic, data.copyOfRange(fromIndex, toIndex), writeType)
        return false
    }

    private val writer = factory.sharedWriter(this::writeValue)

    override fun close() {
        writer.close()
    }

    override fun deliverError(error: Throwable) {
        writer.error(error)
    }

    override fun deliverValue(value: ByteArray) {
        // This characteristic has no readers, so a value delivered to it throws.
        throw AssertionError("Should never be called")
    }

    /**
     * The confirmation of a write is passed to writer.verify.
     */
    override fun deliverWriteFinished() = writer.verify()

    override fun newWriter(): CharacteristicValueWriter = CharacteristicValueWriterImpl(
        writer = writer,
        mtu = mtu,
        onClose = { gatt.releaseUsage() }
    ).also {
        // Each writer holds one usage on the connection until its onClose runs.
        gatt.addUsage()
    }
}
