/*
 * Streams TLV tags from a slice of a byte array; callers loop on next() until it returns null.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

internal interface TlvReader {
    fun next(): TlvTag?

    companion object {
        fun create(data: ByteArray, offset: Int = 0, size: Int = data.size - offset): TlvReader {
            return TlvReaderImpl(data, offset, size)
        }
    }
}
