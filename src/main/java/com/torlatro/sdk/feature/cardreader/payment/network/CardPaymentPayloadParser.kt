package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import java.io.IOException
import java.util.Currency
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads a card payment as GET payment/card returns it: "uuid" and "amount" are required,
 * "paymentDate" (RFC 3339 with milliseconds), "cardBrand" and "cardLastDigits" may be missing.
 * The currency is the merchant's and the reference the one the payment was looked up by.
 */
internal class CardPaymentPayloadParser(
    private val currency: Currency,
    private val referenceId: String
) : Response.Parser<CardPaymentPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): CardPaymentPayload = try {
        CardPaymentPayload(
            referenceId = referenceId,
            transactionId = json.getStringOrNull("uuid") ?: throw IOException("uuid field is missed or null"),
            amount = json.getLong("amount"),
            currency = currency,
            date = json.getStringOrNull("paymentDate")?.toDateRFC3339(),
            cardType = json.getStringOrNull("cardBrand"),
            cardLastDigits = json.getStringOrNull("cardLastDigits")
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
