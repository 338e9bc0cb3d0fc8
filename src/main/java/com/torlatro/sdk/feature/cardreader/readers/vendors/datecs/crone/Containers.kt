/*
 * Containers carry commands over USB and Bluetooth LE: a frame of the command's shape under the
 * prefix 0x11 0x00 (plain) or 0x11 0x80 (encrypted), [0x11, flags, sequence, status, size hi,
 * size lo], size payload bytes and the XOR checksum of all bytes before it. A plain payload is the
 * command itself. An encrypted payload is the command padded with zeros to whole 16-byte blocks and
 * encrypted with the channel encryption (AES/CBC/NoPadding, zero IV); the command's own size tells
 * where it ends once decrypted.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.io.toHexString

private const val PLAIN = 0x1100
private const val ENCRYPTED = 0x1180
private const val BLOCK_SIZE = 16

internal class RequestContainer private constructor(private val data: ByteArray) {

    fun rawData(): ByteArray = data

    companion object {
        fun wrap(data: ByteArray) = RequestContainer(frame(PLAIN, 0, 0, data))

        fun wrap(encryption: ChannelEncryption, status: Int, sequence: Short, data: ByteArray): RequestContainer {
            val padded = data.copyOf((data.size + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE)
            val encrypted = ByteArray(padded.size).also { encryption.encrypt(padded, out = it) }
            return RequestContainer(frame(ENCRYPTED, sequence.toInt(), status, encrypted))
        }
    }
}

internal sealed class ResponseContainer(protected val data: ByteArray) {

    val status: Int get() = data.getOrElse(3) { 0 }.toInt() and 0xFF

    fun isValid() = data.isValidFrame() && data.u16(0).let { it == PLAIN || it == ENCRYPTED }

    protected val payload: ByteArray get() = data.copyOfRange(FRAME_HEADER_SIZE, data.size - 1)

    companion object {
        fun wrap(data: ByteArray): ResponseContainer =
            if (data.getOrNull(1) == ENCRYPTED.toByte()) EncryptedResponseContainer(data) else PlainResponseContainer(data)
    }
}

internal class PlainResponseContainer(data: ByteArray) : ResponseContainer(data) {
    fun toCommand() = CroneCommand(payload)
}

internal class EncryptedResponseContainer(data: ByteArray) : ResponseContainer(data) {
    /**
     * Decrypts the whole blocks of the payload; a payload that is no whole number of blocks
     * leaves its tail out, and the command inside then fails its own checks.
     */
    fun decrypt(encryption: ChannelEncryption): DecryptedResponseContainer {
        val bytes = payload
        val size = bytes.size / BLOCK_SIZE * BLOCK_SIZE
        return DecryptedResponseContainer(ByteArray(size).also { encryption.decrypt(bytes, 0, size, it) })
    }
}

/**
 * A decrypted payload: one command followed by padding.
 */
class DecryptedResponseContainer internal constructor(private val data: ByteArray) {

    private val commandSize get() = FRAME_HEADER_SIZE + data.u16(4) + 1

    fun isValid() = data.size > FRAME_HEADER_SIZE && commandSize <= data.size && toCommand().isValid

    fun toCommand() = CroneCommand(data.copyOf(commandSize))

    override fun toString() = data.toHexString()
}
