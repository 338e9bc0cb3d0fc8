/*
 * Touch V1 pinpad socket: it can be closed, reads whole Crone commands and writes characteristic
 * values. PinpadSocketImpl wraps the pinpad's streams.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneDataCollectorV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CronePlainCommandReader
import com.torlatro.sdk.io.DataChunk

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal interface PinpadSocket : Closeable, CronePlainCommandReader, CharacteristicValueWriter

internal class PinpadSocketImpl(
    private val input: InputStream,
    private val output: OutputStream
) : PinpadSocket {

    @Volatile
    private var closed: Boolean = false

    /** Next unconsumed index in buffer and how many bytes it holds; leftovers feed the next command. */
    private var offset: Int = 0
    private var read: Int = 0

    private var builder = CroneDataCollectorV1()
    private val buffer = ByteArray(1024)

    override fun close() {
        closed = true
        try {
            input.close()
        } catch (e: IOException) {
            //ignored
        }
        try {
            output.close()
        } catch (e: IOException) {
            //ignored
        }
    }

    override fun read(): CroneCommand? {
        if (closed) return null

        return try {
            while (!builder.isReady) {
                if (offset == read || read == 0) {
                    offset = 0
                    read = input.read(buffer, 0, buffer.size)
                }
                when {
                    read > 0 -> offset = builder.append(buffer, offset, read - offset)
                    read < 0 -> return null
                }
            }
            builder.build().also { builder = CroneDataCollectorV1() }
        } catch (e: IOException) {
            null
        }
    }

    override fun write(data: DataChunk) {
        if (!closed) {
            output.apply {
                write(data.copyOfRange())
                flush()
            }
        }
    }
}
