/*
 * Turns the outcome of the refund network call into either a RefundPayload or a
 * RefundFailureReason on the given callback. Transport errors become NetworkError. When the
 * response is successful, the status inside the body decides; only otherwise does the HTTP code
 * decide. Both levels map the same way: 401 to 403 gives NotAuthorized, 404 gives NotFound and
 * anything else gives TechnicalError.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.RefundErrorPayloadParser
import com.torlatro.sdk.feature.cardreader.payment.network.toRefundPayload
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

internal class RefundResponseCallback(
    private val refundInfo: RefundInfo,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<RefundPayload, RefundFailureReason>,
    private val responseParser: ResponseParser = ResponseParser.create()
) : NetworkClient.Callback {

    override fun onFailure(e: IOException) {

        Log.refundsManager.e("Failed to perform refund", e)
        // The transport failure is logged with its exception and surfaces as NetworkError, the
        // same reason an unreadable body gets.
        callback.onFailure(RefundFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {

        val planetResponse: Response

        try {

            if (response.isSuccessful()) {

                val responseBody: String? = response.body()

                Log.refundsManager.d("App <- Backend [Refund] $responseBody")

                // A successful HTTP reply with no body has nothing to parse, so it is reported as
                // a network error rather than a technical one.
                if (responseBody.isNullOrEmpty()) {

                    callback.onFailure(RefundFailureReason.NetworkError(translations))
                    return
                }

                planetResponse = responseParser.parse(responseBody)

                // The body's own status decides here, so an HTTP 200 whose envelope says 403 still
                // ends as NotAuthorized.
                when {

                    planetResponse.status == 200 -> {

                        if (!planetResponse.hasPayload) {
                            callback.onFailure(RefundFailureReason.NetworkError(translations))
                            return
                        }

                        try {
                            // toRefundPayload receives the original card payment's amount, not
                            // refundInfo.amount.
                            callback.onSuccess(
                                planetResponse.toRefundPayload(refundInfo.cardPayment.amount)
                            )
                        } catch (e: IOException) {
                            // Payload is not a refund, read it as an error instead
                            try {
                                callback.onFailure(
                                    planetResponse.payload(RefundErrorPayloadParser()).error
                                        .toRefundFailureReason(translations)
                                )
                            } catch (suppressed: IOException) {
                                // If reading the payload as an error fails as well, the refund
                                // parse error is rethrown with the second one attached, and the
                                // outer catch then reports NetworkError.
                                e.addSuppressed(suppressed)
                                throw e
                            }
                        }
                        return
                    }

                    planetResponse.status in 401..403 -> {
                        callback.onFailure(RefundFailureReason.NotAuthorized(translations))
                        return
                    }

                    planetResponse.status == 404 -> {
                        callback.onFailure(RefundFailureReason.NotFound(translations))
                        return
                    }

                    else -> {
                        callback.onFailure(RefundFailureReason.TechnicalError(translations))
                        return
                    }

                }
            }

            // Reached only when the HTTP call itself was not successful, since every branch above
            // returns.
            Log.refundsManager.d("App <- Backend [Refund] http code ${response.code}")

            when {

                response.code in 401..403 -> {
                    callback.onFailure(RefundFailureReason.NotAuthorized(translations))
                    return
                }

                response.code == 404 -> {
                    callback.onFailure(RefundFailureReason.NotFound(translations))
                    return
                }

                else -> {
                    callback.onFailure(RefundFailureReason.TechnicalError(translations))
                    return
                }
            }
        } catch (e: IOException) {

            // Any parse failure in the body, including the rethrow above, ends here as
            // NetworkError.
            Log.refundsManager.e("Failed to parse card payment", e)

            callback.onFailure(RefundFailureReason.NetworkError(translations))
        }
    }
}
