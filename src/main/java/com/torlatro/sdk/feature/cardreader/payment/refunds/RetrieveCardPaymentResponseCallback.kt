/*
 * Turns the network client's result for a card-payment request into exactly one outcome on the
 * refunds callback. A transport failure, an empty body or a body that isn't a JSON object becomes
 * NetworkError, and an unsuccessful HTTP code is mapped to a failure variant. A usable body is
 * parsed and passed, together with the callback, to checkRefundable, which then reports the final
 * success or failure itself.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.CardPaymentPayloadParser
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NotAuthorized
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NotFound
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.TechnicalError
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

/**
 * id is used only to tag log lines.
 */
internal class RetrieveCardPaymentResponseCallback(
    private val id: String,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    private val parser: CardPaymentPayloadParser,
    private val checkRefundable: (CardPaymentPayload, RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) -> Unit,
) : NetworkClient.Callback {
    override fun onFailure(e: IOException) {
        Log.refundsManager.e("Failed to retrieve card payment", e)
        callback.onFailure(NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            if (!response.isSuccessful()) {
                Log.refundsManager.d("App <- Backend [RetrieveCardPayment:$id] http code ${response.code}")
                // For example 401, 402 and 403 give NotAuthorized, 404 gives NotFound, and 409 or
                // 503 give TechnicalError.
                val reason = when (response.code) {
                    in 401..403 -> NotAuthorized(translations)
                    404 -> NotFound(translations)
                    else -> TechnicalError(translations)
                }
                callback.onFailure(reason)
                // Returning here keeps a failed response's body from ever being parsed.
                return
            }

            val body = response.body()
            Log.refundsManager.d("App <- Backend [RetrieveCardPayment:$id] $body")
            if (body == null || body.isEmpty()) {
                callback.onFailure(NetworkError(translations))
                return
            }

            // A null result, meaning the body isn't a JSON object, is reported as a network
            // problem rather than a technical error.
            val json = body.toJsonObjectOrNull()
            if (json == null) {
                callback.onFailure(NetworkError(translations))
                return
            }

            // The callback is not called here on this path; checkRefundable must report the
            // outcome.
            checkRefundable(parser.parse(json), callback)
        } catch (e: IOException) {
            Log.refundsManager.e("Failed to parse card payment", e)
            callback.onFailure(NetworkError(translations))
        }
    }
}
