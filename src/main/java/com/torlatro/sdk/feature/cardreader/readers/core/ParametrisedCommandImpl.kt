/*
 * Turns a command template, made of hex bytes with bracketed named placeholders, into a list of
 * literal byte blocks and fixed-size placeholder blocks, and later fills those placeholders to
 * produce the final command bytes. Templates come from JSON through parse, or from a binary stream
 * through deserialize, which reads the same layout serialize writes. The total byte size is
 * computed once from the blocks when the object is built. builder() returns an inner Builder that
 * collects named values with param, then build lays the blocks out in order into an array of that
 * size. Every placeholder needs a value before build is called, or it throws.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ParametrisedCommandImpl internal constructor(private val blocks: List<CommandBlock>, override val hasChecksum: Boolean) : ParametrisedCommand {
    companion object {
        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): ParametrisedCommandImpl {
            val hasChecksum = input.readBoolean()
            // Read as unsigned, so 0..255, matching the single byte serialize writes for the block
            // count; a count of 0 yields an empty command.
            val count = input.readByte().toInt() and 0xff

            val blocks = mutableListOf<CommandBlock>()
            // Runs exactly count times; the loop variable is only a counter.
            for (i in count downTo 1) {
                // Tag 1 is a literal block with an unsigned short length, tag 2 is a placeholder
                // with a name and an int size; any other tag aborts the read.
                val tag = input.readByte().toInt() and 0xff
                when (tag) {
                    1 -> {
                        // Masked to unsigned so lengths 32768..65535 written by writeShort read
                        // back correctly.
                        val size = input.readShort().toInt() and 0xffff
                        val data = ByteArray(size)
                        input.readFully(data)
                        blocks += HexCommandBlock(data)
                    }
                    2 -> {
                        val name = input.readUTF()
                        val size = input.readInt()
                        blocks += PlaceholderCommandBlock(name, size)
                    }
                    else -> throw IOException("Unsupported command tag $tag")
                }
            }

            return ParametrisedCommandImpl(blocks, hasChecksum)
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun parse(command: JSONObject): ParametrisedCommand {
            // HEX is the only mandatory field; PARAMETERS and HAS_CHECKSUM fall back to null and
            // false.
            if (!command.has("HEX") || command.isNull("HEX")) throw IOException("Mandatory field HEX does not exist in the command block")

            val blocks = mutableListOf<CommandBlock>()
            val string = command.getString("HEX")
            val parameters = command.optJSONObject("PARAMETERS")
            val checksum = command.optBoolean("HAS_CHECKSUM", false)

            // mode 0 means scanning hex outside brackets, mode 1 means reading a placeholder name;
            // start marks the first character of the current segment.
            var mode = 0
            var start = 0
            string.forEachIndexed { i, ch ->
                when (mode) {
                    // On '[' the pending hex run is flushed as a literal block, skipped when
                    // empty, e.g. for a template that starts with a placeholder.
                    0 -> if (ch == '[') {
                        if (start < i) blocks += HexCommandBlock(string.parseByteArrayString(start, i - start))
                        start = i + 1
                        mode = 1
                    }
                    1 -> if (ch == ']') {
                        // An empty name such as "[]" is rejected.
                        if (start >= i) throw IOException("Syntax error in parametrized command")
                        val name = string.substring(start, i)
                        // FIXED_LENGTH counts hex characters and is halved to bytes, so 10 gives a
                        // 5-byte field and 7 gives 3; a missing PARAMETERS entry gives a zero-size
                        // field. Example: "00A4[AID]00" with AID length 10 yields blocks of 2, 5
                        // and 1 bytes, 8 in total.
                        val length = parameters?.optJSONObject(name)?.optInt("FIXED_LENGTH") ?: 0
                        blocks += PlaceholderCommandBlock(name, length / 2)
                        start = i + 1
                        mode = 0
                    }
                }
            }
            // Flushes hex that follows the last closing bracket.
            if (mode == 0 && start < string.length) {
                blocks += HexCommandBlock(string.parseByteArrayString(start, string.length - start))
            }

            return ParametrisedCommandImpl(blocks, checksum)
        }

        @JvmStatic
        fun parse(hex: String, hasChecksum: Boolean) = ParametrisedCommandImpl(listOf(HexCommandBlock(hex.parseByteArrayString())), hasChecksum)
    }

    /**
     * Sum of all block sizes, which fixes the length of every array build returns.
     */
    private val size = blocks.map {
        when (it) {
            is HexCommandBlock -> it.data.size
            is PlaceholderCommandBlock -> it.size
            else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
        }
    }.sum()

    /**
     * Each call returns a fresh builder with its own empty parameter map.
     */
    override fun builder(): ParametrisedCommand.Builder = Builder(hasChecksum)

    @Throws(IOException::class)
    override fun serialize(out: DataOutputStream) {
        out.writeBoolean(hasChecksum)
        out.writeByte(blocks.size)
        blocks.forEach {
            when (it) {
                is HexCommandBlock -> {
                    out.writeByte(1)
                    // Mirrors the unsigned short read in deserialize, so a block holds at most
                    // 65535 bytes.
                    out.writeShort(it.data.size)
                    out.write(it.data)
                }
                is PlaceholderCommandBlock -> {
                    out.writeByte(2)
                    out.writeUTF(it.name)
                    out.writeInt(it.size)
                }
                else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
            }
        }
    }

    interface CommandBlock

    class HexCommandBlock(val data: ByteArray) : CommandBlock

    class PlaceholderCommandBlock(val name: String, val size: Int) : CommandBlock

    inner class Builder(override val hasChecksum: Boolean) : ParametrisedCommand.Builder {
        /**
         * Keyed by placeholder name; setting a name again replaces the value, and names absent
         * from the template are never read.
         */
        private val params = mutableMapOf<String, Any>()

        override fun build(): ByteArray {
            val result = ByteArray(size)
            // Offset of the next block; adding each block's size lays blocks out back to back in
            // template order.
            var current = 0
            blocks.forEach {
                current += when (it) {
                    is HexCommandBlock -> {
                        System.arraycopy(it.data, 0, result, current, it.data.size)
                        it.data.size
                    }
                    is PlaceholderCommandBlock -> {
                        encodeParameter(it.name, result, current, it.size)
                        it.size
                    }
                    else -> throw AssertionError("Unsupported command block ${it::class.java.simpleName}")
                }
            }

            return result
        }

        fun encodeParameter(name: String, dest: ByteArray, offset: Int, size: Int) {
            // The stored value's type picks the encoding: Int fills up to 4 bytes, Long up to 8,
            // Byte one byte, and NumericSequence encodes itself.
            val value = params[name] ?: throw IOException("Value for $name parameter was not assigned")
            when (value) {
                is Int -> encodeParameterValue(value, dest, offset, size)
                is Long -> encodeParameterValue(value, dest, offset, size)
                is Byte -> encodeParameterValue(value, dest, offset)
                is NumericSequence -> value.encode(dest, offset, size)
                else -> throw AssertionError("Unsupported type ${value.javaClass.simpleName} for parameter value")
            }
        }

        fun encodeParameterValue(value: Byte, dest: ByteArray, offset: Int) {
            // Only the first byte of the field is written; any further bytes stay zero from array
            // creation.
            dest[offset] = value
        }

        // Big-endian, right-aligned within the field; at most 4 bytes are written
        fun encodeParameterValue(value: Int, dest: ByteArray, offset: Int, size: Int) {
            var v = value
            // Writes from the field's last byte backwards. Example: 0x1234 in a 3-byte field gives
            // 00 12 34; in a 1-byte field only 34 survives; shr is arithmetic, so -1 in 2 bytes
            // gives FF FF.
            var current = offset + size - 1
            for (i in 0 until 4) {
                if (current < offset) break
                dest[current] = (v and 0xff).toByte()
                v = v shr 8
                current--
            }
        }

        // Big-endian, right-aligned within the field; at most 8 bytes are written
        fun encodeParameterValue(value: Long, dest: ByteArray, offset: Int, size: Int) {
            var v = value
            // Same backwards walk as the Int version, covering up to 8 bytes.
            var current = offset + size - 1
            for (i in 0 until 8) {
                if (current < offset) break
                dest[current] = (v and 0xff).toByte()
                v = v shr 8
                current--
            }
        }

        @Suppress("unused")
        override fun param(name: String, value: Int) = apply { params[name] = value }

        @Suppress("unused")
        override fun param(name: String, value: Byte) = apply { params[name] = value }

        @Suppress("unused")
        override fun param(name: String, value: Long) = apply { params[name] = value }

        @Suppress("unused")
        override fun param(name: String, value: NumericSequence) = apply { params[name] = value }
    }

}
