package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a declined transaction (COMMUNICATION_FINISHED, or a final command batch without
 * TRANSACTION_APPROVED). State, result, TITLE and DESCRIPTION are required; the title and
 * description are translation keys. CARD_PAYMENT_UUID, the declined payment's id, may be missing.
 */
internal class TransactionDeclinedPayloadParser : Response.Parser<TransactionDeclinedPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionDeclinedPayload = try {
        TransactionDeclinedPayload(
            json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
            json.getStringOrNull("EMV_CONVERSATION_RESULT") ?: throw IOException("EMV_CONVERSATION_RESULT field is missed or null"),
            json.getStringOrNull("TITLE") ?: throw IOException("TITLE field is missed or null"),
            json.getStringOrNull("DESCRIPTION") ?: throw IOException("DESCRIPTION field is missed or null"),
            json.getStringOrNull("CARD_PAYMENT_UUID")
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
