/*
 * Holds a reader configuration as immutable values. It encodes its named commands as one count
 * byte followed by each name in modified UTF-8 and that command's own serialized bytes, which is
 * the layout ReaderConfiguration.create reads back.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

class ReaderConfigurationImpl(
    override val timestamp: Long,
    override val softwareVersion: String,
    override val firmwareVersion: String,
    override val pinByPassSupport: PinByPassSupported,
    override val softwareUpdate: ReaderSoftwareUpdate,
    override val namedCommands: Map<String, NamedCommand>,
    override val storeAndForwardSupport: StoreAndForwardSupported
) :
    ReaderConfiguration {
    override fun serializeCommands() = ByteArrayOutputStream().let {
        val dos = DataOutputStream(it)
        // Pairs are written in the map's iteration order.
        dos.writeByte(namedCommands.size)
        namedCommands.forEach { (name, command) ->
            dos.writeUTF(name)
            command.serialize(dos)
        }
        // DataOutputStream writes straight through to the byte stream, so every byte is present
        // here without a flush.
        it.toByteArray()
    }

}
