/*
 * Links that carry bare commands (the pinpad streams, Bluetooth SPP) deliver bytes in chunks of
 * any size; these classes cut them back into commands.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import java.io.Closeable

internal interface CronePlainCommandReader {
    /**
     * The next command, or null once the link has ended.
     */
    fun read(): CroneCommand?
}

/**
 * Gathers one command: the header first, then as many bytes as its size asks for plus the
 * checksum.
 */
internal class CroneDataCollectorV1 {

    private var data = ByteArray(FRAME_HEADER_SIZE)
    private var count = 0

    val isReady: Boolean get() = data.size > FRAME_HEADER_SIZE && count == data.size

    /**
     * Takes what the command still lacks from the [length] bytes at [offset] of [buffer] and
     * returns the offset of the first byte not taken.
     */
    fun append(buffer: ByteArray, offset: Int, length: Int): Int {
        var from = offset
        while (from < offset + length && !isReady) {
            val taken = minOf(offset + length - from, data.size - count)
            buffer.copyInto(data, count, from, from + taken)
            from += taken
            count += taken
            if (count == FRAME_HEADER_SIZE) data = data.copyOf(FRAME_HEADER_SIZE + data.u16(4) + 1)
        }
        return from
    }

    fun build() = CroneCommand(data)
}

/**
 * Reads commands from a Bluetooth characteristic; bytes left over from one chunk start the next
 * command. An empty chunk ends the stream.
 */
internal class CroneCommandReaderV1(private val reader: CharacteristicValueReader) : CronePlainCommandReader, Closeable {

    private var chunk = ByteArray(0)
    private var offset = 0

    override fun read(): CroneCommand? {
        val collector = CroneDataCollectorV1()
        while (!collector.isReady) {
            if (offset == chunk.size) {
                chunk = reader.read().copyOfRange()
                offset = 0
                if (chunk.isEmpty()) return null
            }
            offset = collector.append(chunk, offset, chunk.size - offset)
        }
        return collector.build()
    }

    override fun close() = reader.close()
}
