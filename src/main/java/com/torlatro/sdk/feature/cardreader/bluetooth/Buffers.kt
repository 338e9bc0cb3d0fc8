package com.torlatro.sdk.feature.cardreader.bluetooth

import com.torlatro.sdk.io.DataChunk
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

/**
 * Values of one characteristic, handed to each of its open readers.
 */
interface DataBuffer {
    fun push(value: ByteArray)

    /**
     * Fails every open reader's next read.
     */
    fun error(error: Throwable)

    fun close()

    fun newReader(): BufferReader

    /**
     * @return false if [reader] was already closed
     */
    fun closeReader(reader: BufferReader): Boolean

    @Throws(IOException::class, InterruptedException::class)
    fun read(reader: BufferReader): DataChunk
}

interface BufferReader

/**
 * Writes one characteristic's values, one at a time, in slices of at most the given size.
 */
interface DataWriter {
    @Throws(IOException::class, InterruptedException::class)
    fun write(data: DataChunk, sliceSize: Int)

    /**
     * The slice written last is confirmed.
     */
    fun verify()

    fun error(error: Throwable)

    fun close()
}

interface BuffersFactory {
    /**
     * Each read asks [fetch] for a new value; the value pushed then goes to every reader.
     */
    fun sharedBuffer(fetch: (DataBuffer) -> Unit): DataBuffer

    /**
     * Every pushed value goes to every open reader; with [repeatLast] a new reader first gets the
     * value pushed last.
     */
    fun roundBuffer(repeatLast: Boolean): DataBuffer

    /**
     * [write] sends the slice [from, to) of a value and returns true if it is already confirmed;
     * otherwise the writer waits for [DataWriter.verify].
     */
    fun sharedWriter(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter

    companion object : BuffersFactory {
        override fun sharedBuffer(fetch: (DataBuffer) -> Unit): DataBuffer = QueueDataBuffer(fetch, false)

        override fun roundBuffer(repeatLast: Boolean): DataBuffer = QueueDataBuffer(null, repeatLast)

        override fun sharedWriter(write: (DataWriter, DataChunk, Int, Int) -> Boolean): DataWriter = QueueDataWriter(write)
    }
}

private val CLOSED = Any()

private fun Any.unwrap(queue: LinkedBlockingQueue<Any>): Any = when {
    this === CLOSED -> {
        queue.offer(CLOSED)
        throw IOException("Closed")
    }
    this is Throwable -> throw IOException(this)
    else -> this
}

private class QueueDataBuffer(private val fetch: ((DataBuffer) -> Unit)?, private val repeatLast: Boolean) : DataBuffer {
    private class Reader : BufferReader {
        val values = LinkedBlockingQueue<Any>()
    }

    private val readers = mutableSetOf<Reader>()
    private var last: DataChunk? = null
    private var closed = false

    @Synchronized
    override fun push(value: ByteArray) {
        val chunk = DataChunk(value)
        if (repeatLast) last = chunk
        readers.forEach { it.values.offer(chunk) }
    }

    @Synchronized
    override fun error(error: Throwable) {
        readers.forEach { it.values.offer(error) }
    }

    @Synchronized
    override fun close() {
        closed = true
        readers.forEach { it.values.offer(CLOSED) }
        readers.clear()
    }

    @Synchronized
    override fun newReader(): BufferReader = Reader().also { reader ->
        if (closed) {
            reader.values.offer(CLOSED)
        } else {
            readers += reader
            last?.let(reader.values::offer)
        }
    }

    @Synchronized
    override fun closeReader(reader: BufferReader): Boolean =
        readers.remove(reader).also { (reader as Reader).values.offer(CLOSED) }

    override fun read(reader: BufferReader): DataChunk {
        val values = (reader as Reader).values
        if (values.isEmpty()) fetch?.invoke(this)
        return values.take().unwrap(values) as DataChunk
    }
}

private class QueueDataWriter(private val write: (DataWriter, DataChunk, Int, Int) -> Boolean) : DataWriter {
    private val confirmations = LinkedBlockingQueue<Any>()

    @Synchronized
    override fun write(data: DataChunk, sliceSize: Int) {
        var from = 0
        do {
            val to = minOf(from + sliceSize, data.size)
            confirmations.peek()?.unwrap(confirmations)
            confirmations.clear()
            if (!write(this, data, from, to)) confirmations.take().unwrap(confirmations)
            from = to
        } while (from < data.size)
    }

    override fun verify() {
        confirmations.offer(Unit)
    }

    override fun error(error: Throwable) {
        confirmations.offer(error)
    }

    override fun close() {
        confirmations.offer(CLOSED)
    }
}
