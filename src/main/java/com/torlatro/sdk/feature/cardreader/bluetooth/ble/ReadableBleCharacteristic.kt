package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BufferReader
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.DataBuffer
import com.torlatro.sdk.feature.cardreader.bluetooth.ReadableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * All readers share one buffer; the first open reader adds a GATT usage and the last one closed
 * releases it.
 */
internal open class ReadableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory
) : ReadableCharacteristic, BleCharacteristic {
    /**
     * The shared buffer calls fetchData to pull, which issues a GATT read; the value returns
     * through deliverValue.
     */
    private val buffer = factory.sharedBuffer(this::fetchData)

    internal fun fetchData(dataBuffer: DataBuffer) {
        gatt.requestData(characteristic)
    }

    @Throws(IOException::class)
    override fun close() {
        buffer.close()
    }

    override final fun deliverValue(value: ByteArray) {
        buffer.push(value)
    }

    override fun deliverError(error: Throwable) {
        buffer.error(error)
    }

    /**
     * Read-only characteristic: a write completion must never arrive here, so it fails loudly.
     */
    override fun deliverWriteFinished() {
        throw AssertionError("Should never be called")
    }

    override final val uuid: UUID = characteristic.uuid

    private val readersCount = AtomicInteger()

    private fun closeReader() {
        if (readersCount.decrementAndGet() == 0) {
            gatt.releaseUsage()
        }
    }

    override final fun newReader(): CharacteristicValueReader {
        val inst = CharacteristicValueReaderImpl()

        // Only the 0 to 1 transition adds a usage, so many readers hold one usage.
        if (readersCount.incrementAndGet() == 1) {
            gatt.addUsage()
        }

        return inst
    }

    inner class CharacteristicValueReaderImpl : CharacteristicValueReader {
        val reader: BufferReader = buffer.newReader()

        override fun close() {
            // The count drops only when the buffer reports the reader closed, so a repeated close
            // does not release the usage twice.
            if (buffer.closeReader(reader)) {
                closeReader()
            }
        }

        @Throws(IOException::class, InterruptedException::class)
        override fun read(): DataChunk {
            return buffer.read(reader)
        }
    }
}
