/*
 * Describes a card reader's configuration snapshot and builds it in one of two ways. The first
 * takes live software info and a command map. The second takes stored primitive fields plus a byte
 * blob of named commands. The blob layout is the one that
 * ReaderConfigurationImpl.serializeCommands writes, so the second create reverses that encoding.
 * The three status enums keep their own integer forms.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import java.io.DataInputStream
import java.io.IOException

interface ReaderConfiguration {
    val timestamp: Long
    val softwareVersion: String
    val firmwareVersion: String
    val pinByPassSupport: PinByPassSupported
    val softwareUpdate: ReaderSoftwareUpdate
    val namedCommands: Map<String, NamedCommand>
    val storeAndForwardSupport: StoreAndForwardSupported
    fun serializeCommands(): ByteArray


    companion object {

        /**
         * The software version is taken from softwareVersionName and the firmware version from
         * firmwareVersion of the given ReaderSoftwareInfo.
         */
        fun create(
            timestamp: Long,
            readerSoftwareInfo: ReaderSoftwareInfo,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: Map<String, NamedCommand>,
            storeAndForwardSupport: StoreAndForwardSupported
        ): ReaderConfiguration = ReaderConfigurationImpl(
            timestamp = timestamp,
            softwareVersion = readerSoftwareInfo.softwareVersionName,
            firmwareVersion = readerSoftwareInfo.firmwareVersion,
            pinByPassSupport = pinByPassSupport,
            softwareUpdate = softwareUpdate,
            namedCommands = namedCommands,
            storeAndForwardSupport = storeAndForwardSupport
        )

        // Commands are stored as an unsigned count byte followed by (name, command) pairs
        @Throws(IOException::class)
        fun create(
            timestamp: Long,
            softwareVersion: String,
            firmwareVersion: String,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: ByteArray,
            storeAndForwardSupport: StoreAndForwardSupported
        ): ReaderConfiguration = DataInputStream(namedCommands.inputStream()).use { dataStream ->
            var commandCount: Int = dataStream.readByte().toInt() and 0xff
            // The count byte is read as unsigned, so 0xFF gives 255 rather than -1. An empty count
            // byte of 0 gives an empty map.
            val deserializedCommands = mutableMapOf<String, NamedCommand>()
            // The pre-decrement runs the body exactly commandCount times; a count of 2 loops with
            // values 1 and 0. A repeated name overwrites the earlier entry. If the bytes run out,
            // readByte or readUTF throws an IOException that reaches the caller.
            while (--commandCount >= 0) {
                deserializedCommands[dataStream.readUTF()] =
                    NamedCommand.deserialize(dataStream)
            }
            // Because use is inline, this returns from create itself, and the stream is closed
            // first.
            return ReaderConfigurationImpl(
                timestamp = timestamp,
                softwareVersion = softwareVersion,
                firmwareVersion = firmwareVersion,
                pinByPassSupport = pinByPassSupport,
                softwareUpdate = softwareUpdate,
                namedCommands = deserializedCommands,
                storeAndForwardSupport = storeAndForwardSupport
            )
        }

    }
}
