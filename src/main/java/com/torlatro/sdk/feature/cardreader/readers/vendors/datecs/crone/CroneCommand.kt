/*
 * The reader's own framing, shared by every Datecs link. A command is a 6-byte header
 * [code hi, code lo, sequence, status, size hi, size lo], size payload bytes and one trailing byte,
 * the XOR of all bytes before it. The app numbers its requests 1..127 and a reply carries the
 * request's number; sequence 0 marks an event the reader sends on its own. USB and Bluetooth LE
 * links wrap each command in a container of the same shape (see RequestContainer).
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.calculateXorChecksum
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.TlvReader
import com.torlatro.sdk.io.DataChunk
import com.torlatro.sdk.io.toHexString

internal const val FRAME_HEADER_SIZE = 6

class CroneCommand internal constructor(private val data: ByteArray) {

    val command: Int get() = data.u16(0)

    val sequence: Short get() = (data[2].toInt() and 0xFF).toShort()

    val status: Int get() = data[3].toInt() and 0xFF

    /**
     * Payload size as the header gives it.
     */
    val size: Int get() = data.u16(4)

    /**
     * The header size matches the bytes held and the checksum matches.
     */
    val isValid: Boolean get() = data.isValidFrame()

    val isEvent: Boolean get() = sequence.toInt() == 0

    /**
     * Payload byte [index].
     */
    operator fun get(index: Int): Byte = data[FRAME_HEADER_SIZE + index]

    fun asSequence(): Sequence<Byte> = payload().asSequence()

    /**
     * The whole frame, header and checksum included.
     */
    fun rawData(): ByteArray = data.copyOf()

    internal fun payload() = data.copyOfRange(FRAME_HEADER_SIZE, FRAME_HEADER_SIZE + size)

    internal fun tlvReader(): TlvReader = TlvReader.create(data, FRAME_HEADER_SIZE, size)

    /**
     * Value of the first TLV tag [fullTag] in the payload, or null.
     */
    internal fun tag(fullTag: Long): ByteArray? {
        val reader = tlvReader()
        var tag = reader.next()
        while (tag != null && tag.fullTag != fullTag) tag = reader.next()
        return tag?.copyOfRange()
    }

    internal fun write(writer: CharacteristicValueWriter) = writer.write(DataChunk(data))

    override fun toString() =
        if (data.size < FRAME_HEADER_SIZE) "CroneCommand[${data.toHexString()}]"
        else "CroneCommand[0x%04X seq=%d status=%d %s]".format(command, sequence, status, data.toHexString())
}

/**
 * Links that carry bare commands (pinpad, Bluetooth SPP) get the gratuity result (1029) with the
 * number of the gratuity request, which was sent without waiting for a reply; it is turned into an
 * event so the transport passes it on instead of dropping it as a late reply.
 */
internal fun CroneCommand.fixReaderResponse(): CroneCommand =
    if (command == 1029 && !isEvent) rawData().let { it[2] = 0; sealed(it) } else this

internal fun ByteArray.u16(offset: Int) = (this[offset].toInt() and 0xFF shl 8) or (this[offset + 1].toInt() and 0xFF)

internal fun ByteArray.isValidFrame() =
    size > FRAME_HEADER_SIZE && size == FRAME_HEADER_SIZE + u16(4) + 1 && calculateXorChecksum(0, size - 1) == last()

/**
 * Frame of [payload] under the 2-byte [id] (a command code, or the container prefix), checksum
 * included.
 */
internal fun frame(id: Int, sequence: Int, status: Int, payload: ByteArray): ByteArray =
    ByteArray(FRAME_HEADER_SIZE + payload.size + 1).also {
        it[0] = (id shr 8).toByte()
        it[1] = id.toByte()
        it[2] = sequence.toByte()
        it[3] = status.toByte()
        it[4] = (payload.size shr 8).toByte()
        it[5] = payload.size.toByte()
        payload.copyInto(it, FRAME_HEADER_SIZE)
        it[it.size - 1] = it.calculateXorChecksum(0, it.size - 1)
    }

/**
 * The command held in [bytes], once its last byte is set to the checksum of the others.
 */
internal fun sealed(bytes: ByteArray) = CroneCommand(bytes.also { it[it.size - 1] = it.calculateXorChecksum(0, it.size - 1) })
