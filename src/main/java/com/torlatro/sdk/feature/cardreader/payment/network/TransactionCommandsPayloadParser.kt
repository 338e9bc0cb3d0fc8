/*
 * Turns a JSON response into a TransactionCommandsPayload holding the protocol state, the parsed
 * reader commands and the conversation context. An EMV_COMMANDS array takes precedence, and the
 * single EMV_COMMAND string is read only when that array is absent. Missing required fields and
 * any JSONException both come out as IOException, so callers handle one failure type.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class TransactionCommandsPayloadParser : Response.Parser<TransactionCommandsPayload> {
    override fun parse(json: JSONObject): TransactionCommandsPayload = try {
        val multipleCommands = json.getArrayOrNull("EMV_COMMANDS")?.let { jsonArray ->
            (0 until jsonArray.length())
                .map { jsonArray.getString(it) }
                .map { ParametrisedCommand.parse(it) }
                .toList()
        }

        // An EMV_COMMANDS array that is present but empty gives an empty list, and EMV_COMMAND is
        // then not consulted.
        val commands = multipleCommands ?: json.getStringOrNull("EMV_COMMAND")?.let { singleCommand ->
            ParametrisedCommand.parse(singleCommand)?.let { listOf(it) }
        }

        val protocolState = json.getStringOrNull("EMV_PROTOCOL_STATE")
            ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")
        val context = json.getStringOrNull("CONVERSATION_CONTEXT")
            ?: throw IOException("CONVERSATION_CONTEXT field is missed or null")

        TransactionCommandsPayload(
            protocolState,
            commands ?: throw IOException("EMV_COMMAND field is missed or null"),
            context
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
