/*
 * Turns the reader's byte stream into validated commands and builds outgoing request bytes. decode
 * pulls chunks through the readData callback. readUntilCronePrefix discards noise ahead of the
 * prefix and waits for a full header, then receiveContainer reads the rest of the container using
 * the header's size field. The container is decrypted if needed and turned into a CroneCommand.
 * decodeReaderInfo builds on decode to collect device details, and encode and
 * encodeReaderInfoCommand wrap commands in plain or encrypted request containers. Every call works
 * on its own local buffers, so no read state carries over from one call to the next.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.EncryptedResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PlainResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.RequestContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.ResponseContainer
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toReaderColor
import com.torlatro.sdk.io.toHexString

import okio.Buffer

internal class CroneCommandParserImpl : CroneCommandParser {

    private val logger = Log["CroneCommandParser"]

    // The container size is a big-endian short at offset 4 of the header.
    private fun parseSize(data: ByteArray): Int =
        Buffer().use { buffer ->
            buffer.write(data, 4, 2)
            buffer.readShort().toInt()
        }

    /**
     * Each pass drops the bytes ahead of the prefix. The loop ends only when a prefix is found
     * with at least CONTAINER_HEADER_SIZE bytes from it onward, and a null chunk aborts with null.
     * The returned array starts at the prefix and may already hold payload bytes past the header.
     */
    private suspend fun readUntilCronePrefix(readData: suspend () -> ByteArray?): ByteArray? =
        Buffer().use { buffer ->
            while (!buffer.skipBytesUntilCronePrefix() || buffer.size < CONTAINER_HEADER_SIZE) {
                val data = readData()
                if (data == null) {
                    logger.e("Cannot read data with crone prefix")
                    return null
                }
                buffer.write(data)
            }
            buffer.readByteArray()
        }

    private suspend fun receiveContainer(readData: suspend () -> ByteArray?): ResponseContainer? =
        Buffer().use { buffer ->
            val data = readUntilCronePrefix(readData) ?: return null
            // This is the number of bytes still to read: the size field, minus the payload bytes
            // already received, plus one. Example: a size of 10 with 8 bytes in hand (6 header +
            // 2) gives 10 - 2 + 1 = 9.
            val expectedSize = parseSize(data) - (data.size - CONTAINER_HEADER_SIZE) + 1
            buffer.write(data)

            var missingSize = expectedSize
            while (missingSize > 0) {
                val nextData = readData()
                if (nextData == null) {
                    logger.e("Cannot read partial data for container")
                    return null
                } else {
                    buffer.write(nextData)
                    // missingSize can go negative when the last chunk runs past the end of the
                    // container.
                    missingSize -= nextData.size
                }
            }

            var containerData = buffer.readByteArray()
            // A negative missingSize trims the overshoot. For example, 9 missing bytes and a
            // 12-byte chunk leave -3, so the last 3 bytes are cut off and discarded.
            if (missingSize < 0) containerData = containerData.sliceArray(0 until containerData.size + missingSize)

            val container = ResponseContainer.wrap(containerData)
            // Any non-zero status counts as a failure, just like a malformed container.
            if (!container.isValid() || container.status != 0) {
                logger.e("Response container is not valid. Status: ${container.status} Data: ${containerData.toHexString()}")
                return null
            } else {
                return container
            }
        }

    // Drops the bytes before the crone prefix (0x11 followed by 0x00 or 0x80) and reports whether it was found.
    private fun Buffer.skipBytesUntilCronePrefix(): Boolean {
        // Scanning uses a peek, so nothing is consumed until the single skip at the end.
        val peekSource = peek()
        var totalBytesRead = 0L

        var found = false
        while (!peekSource.exhausted() && !found) {
            // A lone 0x11 at the end counts as 0 bytes, so it stays buffered and can pair with the
            // next read. A 0x11 followed by another byte drops only the 0x11.
            totalBytesRead += when (peekSource.readByte()) {
                0x11.toByte() -> {
                    if (peekSource.exhausted()) {
                        0L
                    } else {
                        when (peekSource.peek().readByte()) {
                            0x00.toByte(),
                            0x80.toByte(),
                            -> {
                                // Prefix found, keep it in the buffer.
                                found = true
                                0L
                            }

                            else -> 1L
                        }
                    }
                }

                else -> 1L
            }
        }
        // Only the bytes counted as noise are removed, which keeps the prefix or a trailing lone
        // 0x11 at the head of the buffer.
        skip(totalBytesRead)
        return found
    }

    override suspend fun decode(encryption: () -> ChannelEncryption?, readData: suspend () -> ByteArray?): CroneCommand? {
        val response =
            when (val container = receiveContainer(readData)) {
                null -> {
                    logger.e("Cannot read response")
                    null
                }
                is PlainResponseContainer -> {
                    container.toCommand()
                }
                is EncryptedResponseContainer -> {
                    val currentEncryption = encryption()
                    if (currentEncryption == null) {
                        logger.e("Encrypted command received while encryption is not set")
                        // With no key set, this encrypted container is dropped and decode recurses
                        // to read the next one. This repeats for each encrypted container until a
                        // plain one arrives or readData returns null.
                        return decode(encryption, readData)
                    } else {
                        val data = container.decrypt(currentEncryption)
                        if (!data.isValid()) {
                            logger.e("Response container is not valid after decrypted")
                            null
                        } else {
                            data.toCommand()
                        }
                    }
                }
                else -> error("Unexpected response type")
            }

        // A command that fails its own isValid check is logged and returned as null, the same as a
        // read failure.
        return if (response?.isValid != true) {
            if (response != null) logger.e("Response command is not valid: $response")
            null
        } else {
            response
        }
    }

    /**
     * Serial, model and software info are all required, and a missing one returns null. Color and
     * Bluetooth address are passed through as received.
     */
    override suspend fun decodeReaderInfo(encryption: () -> ChannelEncryption?, readData: suspend () -> ByteArray?): ReaderInfo? {
        val command = decode(encryption, readData)?.toDeviceInfo()

        val serial =
            if (command == null) {
                logger.e("Cannot fetch get device info response")
                return null
            } else command.serial ?: run {
                logger.e("Cannot read serial number")
                return null
            }

        // The model must match one of the exact strings known to toReaderModel. Any other value,
        // including null, aborts.
        val model = command.hardwareModel?.toReaderModel() ?: run {
            logger.e("Cannot parse reader model: ${command.hardwareModel}")
            return null
        }
        val color = command.readerColor.toReaderColor()
        val macAddress = command.bluetoothAddress
        val software = command.software ?: run {
            logger.e("Cannot fetch software info")
            return null
        }
        val softwareCode = software.softwareVersionCode
        val softwareVersion = software.firmwareVersion

        return ReaderInfo(serial, model, color, macAddress, softwareCode, softwareVersion)
    }

    override fun encode(command: CroneCommand, encryption: ChannelEncryption?): ByteArray {
        // With encryption, the request is wrapped using the key, a fixed 0 and the command's
        // sequence. Without it, a plain container is built around the same raw data.
        val container = encryption?.let { RequestContainer.wrap(it, 0, command.sequence, command.rawData()) } ?: RequestContainer.wrap(command.rawData())
        return container.rawData()
    }

    override fun encodeReaderInfoCommand(encryption: ChannelEncryption?, fetchBtAddress: Boolean): ByteArray {
        var commandData =
            byteArrayOf(
                0xC3.toByte(),
                0xC2.toByte(),
                0xCC.toByte(),
                0xC1.toByte(),
                0xC9.toByte(),
            )
        if (fetchBtAddress) {
            commandData = commandData.plus(0xD3.toByte()) // Fetch bt address.
        }

        // Device info command.
        val command =
            CommandBuilder(
                repetitionCount = 1,
                commandCodeId = 257,
            ).data(commandData).build()
        // This goes through encode, so the same choice between plain and encrypted applies.
        return encode(command, encryption)
    }
}
