package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.Closeable
import java.io.IOException
import java.util.UUID

/**
 * A remote Bluetooth device and the services it offers.
 */
interface Peripheral {
    val address: String

    /**
     * Discovered on first use.
     *
     * @throws IOException when they can't be discovered
     */
    val services: List<Service>
}

interface Service {
    val uuid: UUID
    val characteristics: List<Characteristic>
}

interface Characteristic : Closeable {
    val uuid: UUID
}

/**
 * A characteristic whose value is read on request.
 */
interface ReadableCharacteristic : Characteristic {
    fun newReader(): CharacteristicValueReader
}

/**
 * A characteristic whose values arrive by themselves (notifications, a serial stream).
 */
interface StreamableCharacteristic : Characteristic {
    fun newReader(): CharacteristicValueReader
}

interface WritableCharacteristic : Characteristic {
    fun newWriter(): CharacteristicValueWriter
}

interface CharacteristicValueReader : Closeable {
    /**
     * Blocks until the next value arrives.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun read(): DataChunk
}

interface CharacteristicValueWriter : Closeable {
    /**
     * Blocks until [data] is written.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun write(data: DataChunk)
}
