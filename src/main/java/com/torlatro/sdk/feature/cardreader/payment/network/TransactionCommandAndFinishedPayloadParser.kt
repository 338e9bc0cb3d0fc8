/*
 * Reads a response that pairs the last reader commands with the end of communication. parse first
 * gathers the commands, then demands the exact EMV_PROTOCOL_STATE value, then demands that
 * commands were found. Any JSONException comes out as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

internal class TransactionCommandAndFinishedPayloadParser :
    Response.Parser<TransactionCommandAndFinishedPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionCommandAndFinishedPayload {
        try {
            // EMV_COMMANDS is tried first and, when present, EMV_COMMAND is ignored. Only a
            // missing array falls back to the single command, which is wrapped in a one-element
            // list. An empty array gives an empty list, which is not null and so passes the check
            // below.
            val commands = json.getArrayOrNull("EMV_COMMANDS")
                ?.let { jsonArray ->
                    (0 until jsonArray.length())
                        .map<Int, String> { jsonArray.getString(it) }
                        .map(ParametrisedCommand::parse)
                        .toList()
                }
                ?: json.getStringOrNull("EMV_COMMAND")
                    ?.let(ParametrisedCommand::parse)
                    ?.let(::listOf)

            val emvProtocolState = json.getStringOrNull("EMV_PROTOCOL_STATE")
            // The state check runs before the null check on commands, so a response with a wrong
            // state reports the state error even when no commands are present either.
            if (emvProtocolState != "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED") {
                throw IOException("EMV_PROTOCOL_STATE field is not match expected value")
            }

            // Reached only when neither key gave a command, for example when both EMV_COMMANDS and
            // EMV_COMMAND are absent.
            if (commands == null) {
                throw IOException("EMV_COMMAND field is missed or null")
            }

            return TransactionCommandAndFinishedPayload(commands)
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
