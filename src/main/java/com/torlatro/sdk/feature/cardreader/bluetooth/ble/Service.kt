package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.DataWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.io.DataChunk
import java.util.UUID

private const val CHARACTERISTIC_READ_NOTIFY = PROPERTY_READ or PROPERTY_NOTIFY

private const val CHARACTERISTIC_READ_WRITE = PROPERTY_READ or PROPERTY_WRITE

private const val CHARACTERISTIC_READ_WRITE_NOTIFY = PROPERTY_READ or PROPERTY_WRITE or PROPERTY_NOTIFY

/**
 * True only when every bit of flags is set: 0x1A against READ|NOTIFY (0x12) is true, 0x02 is
 * false.
 */
internal fun Int.isSet(flags: Int) = (this and flags) == flags

internal interface BleService : Service {
    override val characteristics: List<BleCharacteristic>
}

internal class BleServiceImpl(service: BluetoothGattService, factory: CharacteristicsFactory, mtu: Int) : BleService {
    override val uuid: UUID = service.uuid
    override val characteristics: List<BleCharacteristic> = service.characteristics.mapNotNull { factory.create(it, mtu) }
}

/**
 * Makes the characteristic class that fits what the characteristic allows.
 */
internal interface CharacteristicsFactory {
    fun create(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic?
}

internal class CharacteristicsFactoryImpl(
    private val connection: GattConnectionImpl,
    private val buffers: BuffersFactory,
) : CharacteristicsFactory {
    override fun create(characteristic: BluetoothGattCharacteristic, mtu: Int): BleCharacteristic? {
        val properties = characteristic.properties
        return when {
            properties.isSet(CHARACTERISTIC_READ_WRITE_NOTIFY) -> StreamableWritableBleCharacteristic(connection, characteristic, buffers, true, mtu)
            properties.isSet(CHARACTERISTIC_READ_NOTIFY) -> StreamableBleCharacteristic(connection, characteristic, buffers, true)
            properties.isSet(PROPERTY_NOTIFY or PROPERTY_WRITE) -> StreamableWritableBleCharacteristic(connection, characteristic, buffers, false, mtu)
            properties.isSet(PROPERTY_NOTIFY) -> StreamableBleCharacteristic(connection, characteristic, buffers, false)
            properties.isSet(CHARACTERISTIC_READ_WRITE) -> ReadableWritableBleCharacteristic(connection, characteristic, buffers, mtu)
            properties.isSet(PROPERTY_READ) -> ReadableBleCharacteristic(connection, characteristic, buffers)
            properties.isSet(PROPERTY_WRITE) -> WritableBleCharacteristic(connection, characteristic, buffers, mtu)
            else -> null
        }?.also(connection::register)
    }
}

/**
 * Writes through the characteristic's shared writer in slices of the link's MTU.
 */
internal class CharacteristicValueWriterImpl(
    private val writer: DataWriter,
    private val mtu: Int,
    private val onClose: () -> Unit,
) : CharacteristicValueWriter {
    private var closed = false

    override fun write(data: DataChunk) = writer.write(data, mtu)

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            onClose()
        }
    }
}
