/*
 * Parses BER-TLV items one after another from a window of a byte array, starting at offset and
 * spanning size bytes. Each next() call reads a tag, then a length, checks that the value fits in
 * what is left of the window, and returns a TlvTag that views the value bytes in place. It then
 * moves past them. The cursor index is shared by every read; nextTag and nextLength are public and
 * also move it, so they only make sense in tag-then-length order at an item boundary.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.tlv

import java.io.IOException

internal class TlvReaderImpl(
    private val data: ByteArray,
    private val offset: Int = 0,
    private val size: Int = data.size - offset,
) : TlvReader {
    private var index: Int = offset

    override fun next(): TlvTag? {
        // Null is returned only when the cursor sits exactly at the window end; a header cut off
        // part way instead throws from nextByte.
        if (index >= offset + size) return null

        val (tag, type, fullTag) = nextTag()
        val length = nextLength()

        // The limit is the bytes left after the header, so a value that would run past offset +
        // size is rejected and bytes beyond the window are never read.
        if (length > offset + size - index) throw IOException("Tag [${Triple(tag, type, fullTag)}] value size is bigger than buffer")

        // The value bytes are not copied; apply moves the cursor past them after the tag view is
        // built.
        return TlvTag.create(tag, type, fullTag, data, index, length).apply { index += length }
    }

    private fun nextByte(): Int {
        if (index >= offset + size) throw IOException("Unexpected end of data")
        // Masking gives 0..255, because Kotlin bytes are signed.
        return data[index++].toInt() and 0xFF
    }

    /**
     * In short form the high bit is clear and the low 7 bits are the length, so 0x05 gives 5. In
     * long form the low 7 bits count the big-endian length bytes that follow, so 0x82 0x01 0x00
     * gives 256, and 0x80 gives 0.
     */
    fun nextLength(): Int {
        var firstByte = nextByte()
        val x = (firstByte and 0x7F).toLong()

        if ((firstByte and 0x80).toLong() != 0x80L) {
            return x.toInt()
        }

        var lengthBytesCount = x
        var res = 0L

        while (lengthBytesCount-- > 0) {
            res = (res shl 8) or nextByte().toLong()
            // Checking after every byte rejects any length above 65535 before more bytes are
            // consumed.
            if (res > 0xFFFFL) throw IOException("Length is too big")
        }

        return res.toInt()
    }

    /**
     * Returns the tag number, the class and the raw tag bytes packed big-endian; for 0x9F 0x02
     * that is tag 2, class 4 and fullTag 0x9F02.
     */
    fun nextTag(): Triple<Long, Int, Long> {
        var tag: Long
        var tlvClass: Int
        var firstByte = nextByte()
        var fullTag = firstByte.toLong()
        tlvClass = (firstByte and 0xE0) shr 5 //класс это первые три бита

        if ((firstByte and 0x1F) != 0x1F) { //если последние 5 бит не все единицы, то это тэг на один байт
            tag = (firstByte and 0x1F).toLong()
        } else { //иначе это многобайтовый тэг
            tag = 0L

            while (true) {
                firstByte = nextByte()
                tag = tag shl 7
                tag = tag or (firstByte and 0x7F).toLong() //тэг состоит из 7 бит в каждом байте ( отбрасываем 8й бит каждого байта)
                fullTag = fullTag shl 8
                fullTag = fullTag or firstByte.toLong()
                if (tag > 0xFFFFFFFFL) throw IOException("Tag value is bigger than 4 bytes")
                if ((firstByte and 0x80) != 0x80) break
            }
        }
        return Triple(tag, tlvClass, fullTag)
    }
}
