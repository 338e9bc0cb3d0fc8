/*
 * One decoded TLV item: its tag number, class (group) and raw tag bytes, with read-only access to
 * the value by index, by iteration, as a copy, as text or through a nested reader.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

import java.nio.charset.Charset

internal interface TlvTag : Sequence<Byte> {
    val tag: Long
    val group: Int
    val fullTag: Long

    val size: Int

    operator fun get(index: Int): Byte

    fun copyOfRange(): ByteArray

    override fun iterator(): Iterator<Byte>

    fun read(): TlvReader

    fun valueAsString(charset: Charset): String

    companion object {
        fun create(tag: Long, group: Int, fullTag: Long, data: ByteArray, offset: Int, size: Int): TlvTag {
            return TlvTagImpl(tag, group, fullTag, data, offset, size);
        }
    }
}
