/*
 * Streams notification values of one BLE characteristic into a shared round buffer, from which any
 * number of readers pull chunks. Values and errors arrive through deliverValue and deliverError,
 * and each reader made by newReader reads through its own BufferReader. A count of open readers
 * turns notifications on with the first reader and off with the last. That pairs one addUsage with
 * one releaseUsage on the connection. When repeatLast is set, the first reader also requests the
 * current value from the device.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BufferReader
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.DataBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

internal open class StreamableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory,
    private val repeatLast: Boolean
) : StreamableCharacteristic, BleCharacteristic {

    final override val uuid: UUID = characteristic.uuid
    private val buffer: DataBuffer = factory.roundBuffer(repeatLast)
    /**
     * Counts open readers; the atomic increment and decrement let exactly one caller see the
     * change from 0 to 1 and from 1 to 0.
     */
    private val readersCount = AtomicInteger()

    inner class CharacteristicValueReaderImpl : CharacteristicValueReader {
        val reader: BufferReader = buffer.newReader()

        override fun close() {
            // The count drops only when buffer.closeReader returns true for this reader.
            if (buffer.closeReader(reader)) {
                closeReader()
            }
        }

        override fun read(): DataChunk = buffer.read(reader)
    }

    // Notifications stay enabled while at least one reader is open
    private fun closeReader() {
        if (readersCount.decrementAndGet() == 0) {
            gatt.setNotificationsEnabled(characteristic, false)
            gatt.releaseUsage()
        }
    }

    override fun close() {
        buffer.close()
    }

    override fun deliverError(error: Throwable) {
        buffer.error(error)
    }

    final override fun deliverValue(value: ByteArray) {
        buffer.push(value)
    }

    override fun deliverWriteFinished() {
        // This type only receives values, so a write completion throws here; the writable subclass
        // overrides this.
        throw AssertionError("Should never be called")
    }

    final override fun newReader(): CharacteristicValueReader = CharacteristicValueReaderImpl().apply {
        // Only the change from 0 to 1 sets up the connection; for example, a second reader gets 2
        // and just attaches to the buffer.
        if (readersCount.incrementAndGet() == 1) {
            gatt.addUsage()
            gatt.setNotificationsEnabled(characteristic, true)

            if (repeatLast) {
                gatt.requestData(characteristic)
            }
        }
    }
}
