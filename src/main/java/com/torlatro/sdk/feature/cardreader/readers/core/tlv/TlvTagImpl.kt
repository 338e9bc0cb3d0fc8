/*
 * Implements TlvTag as a view over a slice of a shared byte array; every accessor adds offset to
 * its index and stops at size.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

import java.nio.charset.Charset

internal class TlvTagImpl(
    override val tag: Long,
    override val group: Int,
    override val fullTag: Long,
    private val data: ByteArray,
    private val offset: Int,
    override val size: Int,
) : TlvTag {

    override fun get(index: Int): Byte = data[offset + index]

    override fun copyOfRange(): ByteArray = data.copyOfRange(offset, offset + size)

    override fun iterator(): Iterator<Byte> = DataIterator()

    /**
     * The nested reader covers only this value, so child items of a constructed tag are parsed
     * within the parent's bounds.
     */
    override fun read() = TlvReader.create(data, offset, size)

    override fun valueAsString(charset: Charset) = String(data, offset, size, charset)

    /**
     * Each iterator() call starts a fresh pass at the first value byte.
     */
    private inner class DataIterator : Iterator<Byte> {
        private var index: Int = 0

        override fun hasNext() = index < size

        override fun next() = data[offset + index++]
    }
}
