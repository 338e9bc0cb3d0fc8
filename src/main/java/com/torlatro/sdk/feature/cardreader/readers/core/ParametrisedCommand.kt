package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONObject

/**
 * A reader command template whose named parameters are filled in through a [Builder].
 */
interface ParametrisedCommand {
    val hasChecksum: Boolean

    fun builder(): Builder

    @Throws(IOException::class)
    fun serialize(out: DataOutputStream)

    interface Builder {
        val hasChecksum: Boolean

        @Throws(IOException::class)
        fun build(): ByteArray

        fun param(name: String, value: Int): Builder

        fun param(name: String, value: Byte): Builder

        fun param(name: String, value: Long): Builder

        fun param(name: String, value: NumericSequence): Builder
    }

    companion object {
        fun parse(hex: String, hasChecksum: Boolean = false): ParametrisedCommand = ParametrisedCommandImpl.parse(hex, hasChecksum)

        @Throws(IOException::class)
        fun parse(command: JSONObject): ParametrisedCommand = ParametrisedCommandImpl.parse(command)

        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): ParametrisedCommand = ParametrisedCommandImpl.deserialize(input)
    }
}

/**
 * The commands the backend names (CONFIGURATION, INIT_TRANSACTION...), with the conversation
 * context they run in.
 */
class NamedCommand private constructor(val commands: List<ParametrisedCommand>, val context: String?) {

    /**
     * Context flag and text, an unsigned command count, then each command.
     */
    @Throws(IOException::class)
    fun serialize(out: DataOutputStream) {
        out.writeBoolean(context != null)
        context?.let(out::writeUTF)
        out.writeByte(commands.size)
        commands.forEach { it.serialize(out) }
    }

    companion object {
        fun create(commands: List<ParametrisedCommand>, context: String?) = NamedCommand(commands, context)

        @Throws(IOException::class)
        fun deserialize(input: DataInputStream): NamedCommand {
            val context = if (input.readBoolean()) input.readUTF() else null
            val count = input.readByte().toInt() and 0xff
            return NamedCommand(List(count) { ParametrisedCommand.deserialize(input) }, context)
        }
    }
}

/**
 * A number sent as packed BCD digits (EMV "n" format), right-aligned in its field
 * and padded with leading zeros: 1234 in 3 bytes is 00 12 34.
 */
class NumericSequence private constructor(private val value: Long) {

    fun encode(dest: ByteArray, offset: Int, size: Int) {
        var v = value
        for (i in offset + size - 1 downTo offset) {
            val low = (v % 10).toInt()
            v /= 10
            val high = (v % 10).toInt()
            v /= 10
            dest[i] = (high shl 4 or low).toByte()
        }
    }

    override fun toString() = value.toString()

    companion object {
        fun of(value: Long) = NumericSequence(value)
    }
}

/**
 * Parses [length] hex digits from [offset]; an odd count or a non-hex digit throws IOException.
 */
@Throws(IOException::class)
internal fun String.parseByteArrayString(offset: Int = 0, length: Int = this.length - offset): ByteArray {
    if (length % 2 != 0) throw IOException("Odd hex length $length")
    return ByteArray(length / 2) { i ->
        val high = Character.digit(this[offset + 2 * i], 16)
        val low = Character.digit(this[offset + 2 * i + 1], 16)
        if (high < 0 || low < 0) throw IOException("Not a hex string")
        (high shl 4 or low).toByte()
    }
}
