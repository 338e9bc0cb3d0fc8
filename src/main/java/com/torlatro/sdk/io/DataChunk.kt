package com.torlatro.sdk.io

/**
 * A read-only run of bytes: size bytes of data starting at offset. Copies are taken with
 * copyOfRange, whose bounds are relative to the chunk.
 */
class DataChunk(private val data: ByteArray, private val offset: Int = 0, val size: Int = data.size - offset) {

    operator fun get(index: Int): Byte = data[offset + index]

    fun copyOfRange(fromIndex: Int = 0, toIndex: Int = size): ByteArray =
        data.copyOfRange(offset + fromIndex, offset + toIndex)

    override fun toString() = "DataChunk(${copyOfRange().toHexString()})"
}
