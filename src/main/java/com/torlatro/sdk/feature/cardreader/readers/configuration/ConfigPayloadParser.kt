/*
 * Turns a configuration response JSON object into a ConfigPayload. Only EMV_PROTOCOL_STATE is
 * required; every other field falls back to an empty collection, null, or an Unknown or UpToDate
 * value. Missing required data raises IOException, and any JSONException from a malformed or
 * mistyped field is rewrapped as IOException, so callers handle one exception type.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.network.getStringOrNull
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

internal class ConfigPayloadParser : Response.Parser<ConfigPayload> {

    override fun parse(json: JSONObject) = try {
        // Both an absent key and an explicit JSON null are rejected, because the state is the one
        // field a payload cannot lack.
        val state = if (!json.has("EMV_PROTOCOL_STATE") || json.isNull("EMV_PROTOCOL_STATE")) {
            throw IOException("EMV_PROTOCOL_STATE field is missed or null")
        } else {
            json.getString("EMV_PROTOCOL_STATE")
        }

        val commands = mutableListOf<ParametrisedCommand>()
        val namedCommands = mutableMapOf<String, NamedCommand>()

        // An absent field means UpToDate, while any string other than the two listed values maps
        // to Unknown instead of failing.
        val readerSoftwareUpdate = when (json.optString("READER_SOFTWARE_UPDATE", null)) {
            "AVAILABLE" -> ReaderSoftwareUpdate.Available
            "NECESSARY" -> ReaderSoftwareUpdate.Necessary
            null -> ReaderSoftwareUpdate.UpToDate
            else -> ReaderSoftwareUpdate.Unknown
        }

        // Presence alone decides Unknown; a present value that is not a boolean makes getBoolean
        // throw, which ends up as IOException.
        val pinByPassSupport = if (json.has("SUPPORTS_PIN_BYPASS")) {
            val isSupport = json.getBoolean("SUPPORTS_PIN_BYPASS")
            if (isSupport) PinByPassSupported.Supported else PinByPassSupported.NotSupported
        } else {
            PinByPassSupported.Unknown
        }

        val storeAndForwardSupport = if (json.has("SUPPORTS_STORE_AND_FORWARD")) {
            val isSupport = json.getBoolean("SUPPORTS_STORE_AND_FORWARD")
            if (isSupport) StoreAndForwardSupported.Supported else StoreAndForwardSupported.NotSupported
        } else {
            StoreAndForwardSupported.Unknown
        }

        val context = if (json.has("CONVERSATION_CONTEXT") && !json.isNull("CONVERSATION_CONTEXT")) {
            json.getString("CONVERSATION_CONTEXT")
        } else {
            null
        }

        if (json.has("EMV_COMMANDS") && !json.isNull("EMV_COMMANDS")) {
            val array = json.getJSONArray("EMV_COMMANDS")
            // Each array entry is read as a string and parsed, keeping the array order.
            val cmds = List(array.length()) { array.getString(it) }.map { ParametrisedCommand.parse(it) }
            commands.addAll(cmds)
        }

        if (json.has("EMV_COMMAND") && !json.isNull("EMV_COMMAND")) {
            // A single command is appended after the list, so when both fields are present it
            // comes last.
            commands += ParametrisedCommand.parse(json.getString("EMV_COMMAND"))
        }

        if (json.has("NAMED_COMMAND_BLOCKS") && !json.isNull("NAMED_COMMAND_BLOCKS")) {
            val namedCommandBlocks = json.getJSONObject("NAMED_COMMAND_BLOCKS")
            namedCommandBlocks.keys().asSequence()
                .map { it to namedCommandBlocks.getJSONObject(it) }
                .map { (name, block) ->
                    if (!block.has("COMMANDS") || block.isNull("COMMANDS")) {
                        throw IOException("Commands are missed in named command $name block")
                    }

                    val array = block.getJSONArray("COMMANDS")
                    // Command entries in a block are JSON objects, not strings, and each block
                    // carries its own optional context.
                    name to List(array.length()) { array.getJSONObject(it) }
                        .map { ParametrisedCommand.parse(it) }
                        .let { NamedCommand.create(it, block.getStringOrNull("CONVERSATION_CONTEXT")) }
                }
                .forEach { namedCommands[it.first] = it.second }
        }

        ConfigPayload(commands, namedCommands, state, context, readerSoftwareUpdate, pinByPassSupport, storeAndForwardSupport)
    } catch (jse: JSONException) {
        throw IOException("Syntax error", jse)
    }
}
