/*
 * Models the outcome of one forward request. Every result carries the authorization request id, an
 * accepted result may carry a trace id, and a failed one also carries an OrderApiFailureReason.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.forward

import com.torlatro.sdk.feature.cardreader.payment.network.OrderApiFailureReason

internal sealed interface PayPalForwardPaymentResult {

    val authorizationRequestId: String

    class Accepted(
        override val authorizationRequestId: String,
        val traceId: String? = null
    ) : PayPalForwardPaymentResult

    class Failed(
        override val authorizationRequestId: String,
        val traceId: String? = null,
        val reason: OrderApiFailureReason
    ) : PayPalForwardPaymentResult
}
