/*
 * Defines how Crone commands are encoded to bytes and decoded from them, with channel encryption
 * as an option. Callers get an instance through a Factory, and FactoryImpl builds
 * CroneCommandParserImpl. Decoding reads bytes through a suspending readData callback.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * Encodes and decodes Crone commands.
 */
internal interface CroneCommandParser {

    /**
     * Creates [CroneCommandParser] instances.
     */
    interface Factory {

        /**
         * Create [CroneCommandParser] instance.
         */
        fun create(): CroneCommandParser
    }

    /**
     * Encode command to byte array.
     */
    fun encode(command: CroneCommand, encryption: ChannelEncryption? = null): ByteArray

    /**
     * Both parameters have defaults: no encryption, and fetchBtAddress set to true.
     */
    fun encodeReaderInfoCommand(
        encryption: ChannelEncryption? = null,
        fetchBtAddress: Boolean = true,
    ): ByteArray

    /**
     * Encryption is passed as a lambda rather than a value, and by default it yields null.
     * readData may itself yield null.
     */
    suspend fun decode(
        encryption: () -> ChannelEncryption? = { null },
        readData: suspend () -> ByteArray?,
    ): CroneCommand?

    suspend fun decodeReaderInfo(
        encryption: () -> ChannelEncryption? = { null },
        readData: suspend () -> ByteArray?,
    ): ReaderInfo?

    /**
     * Default [CroneCommandParser.Factory] implementation.
     */
    class FactoryImpl : CroneCommandParser.Factory {

        /**
         * Create [CroneCommandParserImpl] instance.
         */
        override fun create(): CroneCommandParser {
            // Each call constructs a new parser instance.
            return CroneCommandParserImpl()
        }
    }
}
