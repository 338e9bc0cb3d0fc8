/*
 * Finishes a card payment lookup once the payment itself has been fetched, by reading the
 * refundable check for it. A transport failure, an unsuccessful status code, an unreadable body or
 * a body without the flag ends in the caller's onFailure. Only a readable flag reaches onSuccess,
 * as a copy of the fetched payment with that flag set.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NetworkError
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NotAuthorized
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.NotFound
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason.TechnicalError
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

/**
 * Ends a card payment lookup with the answer of GET payment/card/refundable/{id}, a JSON object
 * whose "refundable" flag is copied into the payment passed on. Failures map as in
 * RetrieveCardPaymentResponseCallback; a body without the flag counts as a network error.
 */
internal class CheckRefundableResponseCallback(
    private val cardPaymentPayload: CardPaymentPayload,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
) : NetworkClient.Callback {
    override fun onFailure(e: IOException) {
        Log.refundsManager.e("Failed to check if refundable", e)
        callback.onFailure(NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            if (!response.isSuccessful()) {
                Log.refundsManager.d("App <- Backend [CheckRefundable:${cardPaymentPayload.transactionId}] http code ${response.code}")
                // Codes 401, 402 and 403 give NotAuthorized, 404 gives NotFound, and any other
                // unsuccessful code, such as 500, gives TechnicalError.
                callback.onFailure(
                    when (response.code) {
                        in 401..403 -> NotAuthorized(translations)
                        404 -> NotFound(translations)
                        else -> TechnicalError(translations)
                    }
                )
                return
            }
            // Reading the body may throw IOException, which is caught below.
            val body = response.body()
            Log.refundsManager.d("App <- Backend [CheckRefundable:${cardPaymentPayload.transactionId}] $body")
            // Each step yields null when its part is absent, so a null body, a body that is not a
            // JSON object, or a missing flag all end as refundable == null.
            val refundable = body?.toJsonObjectOrNull()?.getBooleanOrNull("refundable")
            if (refundable == null) {
                callback.onFailure(NetworkError(translations))
                return
            }
            // The copy keeps every other field from the lookup; only refundable changes.
            callback.onSuccess(cardPaymentPayload.copy(refundable = refundable))
        } catch (e: IOException) {
            Log.refundsManager.e("Failed to read refundable check", e)
            callback.onFailure(NetworkError(translations))
        }
    }
}
