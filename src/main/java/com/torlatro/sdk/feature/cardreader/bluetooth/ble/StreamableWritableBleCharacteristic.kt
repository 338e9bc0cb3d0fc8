/*
 * Adds writing to the streaming characteristic, so one characteristic both feeds notification
 * readers and takes outgoing data. Writers from newWriter share one writer that the factory builds
 * around writeValue, which sends each slice of a chunk with writeData. Every writer adds a usage
 * on the connection and releases it on close. close and deliverError reach the shared writer first
 * and then the read side.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk

internal class StreamableWritableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory,
    repeatLast: Boolean,
    private val mtu: Int = 20
) : StreamableBleCharacteristic(gatt, characteristic, factory, repeatLast),
    WritableCharacteristic,
    BleCharacteristic {

    // The last chunk of the data is written with response, the others without
    private fun writeValue(dataWriter: DataWriter, data: DataChunk, fromIndex: Int, toIndex: Int): Boolean {
        // If a 50-byte chunk goes out as slices 0..20, 20..40 and 40..50, only the last slice,
        // whose toIndex equals data.size, uses WRITE_TYPE_DEFAULT.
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
        // Shuts down the write side before the parent closes the read buffer.
        writer.close()
        super.close()
    }

    override fun deliverError(error: Throwable) {
        writer.error(error)
        super.deliverError(error)
    }

    /**
     * A confirmed write goes to writer.verify instead of the parent version, which throws.
     */
    override fun deliverWriteFinished() = writer.verify()

    override fun newWriter(): CharacteristicValueWriter = CharacteristicValueWriterImpl(
        writer = writer,
        mtu = mtu,
        onClose = { gatt.releaseUsage() }
    ).also {
        // Each writer holds its own usage, released through onClose, so the connection stays in
        // use while any writer is open.
        gatt.addUsage()
    }
}
