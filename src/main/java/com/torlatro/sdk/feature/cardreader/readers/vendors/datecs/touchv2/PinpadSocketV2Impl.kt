/*
 * Wraps a pinpad's input and output streams, assembling incoming bytes into Crone commands and
 * writing outgoing chunks with an immediate flush. Construction hooks close to the pinpad-off
 * callback, after which reads return null and writes are dropped.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneDataCollectorV1
import com.torlatro.sdk.io.DataChunk

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal class PinpadSocketV2Impl(
    private val input: InputStream,
    private val output: OutputStream,
    pinpadOffListenerFactory: ((() -> Unit) -> PinpadOffListenerV2)
) : PinpadSocketV2 {

    /**
     * Volatile because close can be triggered by the pinpad-off callback while read or write runs
     * elsewhere.
     */
    @Volatile
    private var closed: Boolean = false

    /**
     * offset is the next unconsumed index in buffer and read is how many bytes it holds; both
     * persist across calls, so leftover bytes feed the next command.
     */
    private var offset: Int = 0
    private var read: Int = 0

    private var builder = CroneDataCollectorV1()
    private var buffer = ByteArray(1024)

    init {
        pinpadOffListenerFactory.invoke { close() }
    }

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
            while (true) {
                if (!builder.isReady) {
                    // Refill the buffer once everything read so far has been consumed
                    if (offset == read || read == 0) {
                        offset = 0

                        read = input.read(buffer, 0, buffer.size)
                    }
                    when {
                        read > 0 -> {
                            // For example, 100 bytes arrive and the collector takes 60, so offset
                            // becomes 60; the next call resumes at 60 with the remaining 40
                            // without touching the stream.
                            offset = builder.append(buffer, offset, read - offset)
                        }
                        read < 0 -> return null
                    }
                } else break
            }

            builder.build().also {
                builder = CroneDataCollectorV1()
            }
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
