/*
 * Parses a refund response into a RefundPayload, adding the original amount given at construction,
 * since the response JSON does not carry it; a missing or null card payment UUID fails, and JSON
 * errors surface as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import java.io.IOException
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

internal class RefundPayloadParser(private val originalAmount: Long) : Response.Parser<RefundPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): RefundPayload {
        try {
            // abs turns a negative AMOUNT such as -500 into 500; CARD_TYPE and MASKED_PAN stay
            // null when absent.
            return RefundPayload(
                originalAmount = originalAmount,
                refundAmount = abs(json.getLong("AMOUNT")),
                cardPaymentUuid = json.getStringOrNull("CARD_PAYMENT_UUID")
                    ?: throw IOException("CARD_PAYMENT_UUID field is missed or null"),
                cardType = json.getStringOrNull("CARD_TYPE"),
                maskedPan = json.getStringOrNull("MASKED_PAN")
            )
        } catch (e: JSONException) {
            throw IOException(e)
        }
    }
}
