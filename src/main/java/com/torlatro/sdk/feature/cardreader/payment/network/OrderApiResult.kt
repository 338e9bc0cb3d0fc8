/*
 * Order request outcome: a parsed payload, or a failure reason plus an optional trace id.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

internal sealed class OrderApiResult {
    class Success(val payload: OrderApiResponse) : OrderApiResult()

    class Failed(
        val reason: OrderApiFailureReason,
        val traceId: String? = null,
    ) : OrderApiResult()
}
