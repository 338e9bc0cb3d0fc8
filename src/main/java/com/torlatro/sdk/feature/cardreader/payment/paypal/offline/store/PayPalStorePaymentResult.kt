package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

import com.torlatro.sdk.feature.cardreader.payment.PayPalTransactionApprovedPayload

/**
 * Result of attempting to store a payment for offline forwarding.
 */
sealed interface PayPalStorePaymentResult {
    /**
     * Present on both outcomes, so a failure still names the payment it concerns.
     */
    val authorizationRequestId: String

    /**
     * Payment was successfully stored.
     *
     * @property authorizationRequestId The authorization request ID of the stored payment
     * @property approvedPayload The approved payload to return to SDK
     * @property storedAtMs Timestamp in milliseconds when the payment was stored
     */
    class Stored(
        override val authorizationRequestId: String,
        val approvedPayload: PayPalTransactionApprovedPayload,
        val storedAtMs: Long,
    ) : PayPalStorePaymentResult

    /**
     * Failed to store the payment.
     *
     * @property reason The reason for the failure
     * @property authorizationRequestId The authorization request ID that failed
     */
    class Failed(
        override val authorizationRequestId: String,
        val reason: PayPalStorePaymentFailureReason,
    ) : PayPalStorePaymentResult
}
