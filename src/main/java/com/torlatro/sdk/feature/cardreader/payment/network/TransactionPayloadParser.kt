/*
 * Reads a JSON response into a TransactionPayload. EMV_PROTOCOL_STATE is required, and its absence
 * raises IOException. EMV_CONVERSATION_RESULT may be missing, in which case it stays null. JSON
 * errors are rethrown as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class TransactionPayloadParser : Response.Parser<TransactionPayload> {
    override fun parse(json: JSONObject): TransactionPayload = try {
        TransactionPayload(
            json.getStringOrNull("EMV_PROTOCOL_STATE")
                ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
            json.getStringOrNull("EMV_CONVERSATION_RESULT")
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
