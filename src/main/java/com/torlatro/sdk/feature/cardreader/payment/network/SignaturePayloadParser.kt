/*
 * Parses a signature response into a SignaturePayload. An absent or null CARD_PAYMENT_UUID throws
 * IOException directly, and any JSONException is wrapped in an IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

internal class SignaturePayloadParser : Response.Parser<SignaturePayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject) = try {
        SignaturePayload(
            cardPaymentUUID = json.getStringOrNull("CARD_PAYMENT_UUID")
                ?: throw IOException("CARD_PAYMENT_UUID field is missed or null"),
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
