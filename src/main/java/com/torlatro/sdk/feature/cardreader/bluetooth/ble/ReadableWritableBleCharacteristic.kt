package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.io.DataChunk
import java.io.IOException

/**
 * Without an explicit mtu, 20 bytes is used per write.
 */
internal class ReadableWritableBleCharacteristic(
    private val gatt: GattConnection,
    private val characteristic: BluetoothGattCharacteristic,
    factory: BuffersFactory,
    private val mtu: Int = 20
) : ReadableBleCharacteristic(gatt, characteristic, factory), WritableCharacteristic {

    private val writer = factory.sharedWriter(this::writeValue)

    /**
     * Only the slice ending at data.size is written with response; earlier slices use no-response
     * writes.
     */
    internal fun writeValue(dataWriter: DataWriter, data: DataChunk, fromIndex: Int, toIndex: Int): Boolean {
        gatt.writeData(characteristic, data.copyOfRange(fromIndex, toIndex), when (toIndex) {
            data.size -> BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else -> BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        })

        return false
    }

    @Throws(IOException::class)
    override fun close() {
        // The writer closes before the read buffer.
        writer.close()
        super.close()
    }

    /**
     * An error fails pending writes as well as waiting readers.
     */
    override fun deliverError(error: Throwable) {
        writer.error(error)
        super.deliverError(error)
    }

    override fun deliverWriteFinished() {
        writer.verify()
    }

    /**
     * Unlike readers, every writer adds its own usage; its close callback releases it.
     */
    override fun newWriter(): CharacteristicValueWriter {
        val inst = CharacteristicValueWriterImpl(writer, mtu) {
            gatt.releaseUsage()
        }

        gatt.addUsage()
        return inst
    }
}
