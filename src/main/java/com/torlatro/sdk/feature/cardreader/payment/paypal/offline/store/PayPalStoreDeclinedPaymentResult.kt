package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

/**
 * Result of attempting to store a declined payment for retention.
 */
sealed interface PayPalStoreDeclinedPaymentResult {
    /**
     * Present on both outcomes, so a failed store can still be tied to its transaction without
     * matching on the subtype.
     */
    val authorizationRequestId: String

    /**
     * Declined payment was successfully stored for the retention period.
     *
     * @property authorizationRequestId The authorization request ID of the stored payment
     */
    class Stored(
        override val authorizationRequestId: String,
    ) : PayPalStoreDeclinedPaymentResult

    /**
     * Failed to store the declined payment.
     *
     * @property reason The reason for the failure
     * @property authorizationRequestId The authorization request ID that failed
     */
    class Failed(
        override val authorizationRequestId: String,
        val reason: PayPalStorePaymentFailureReason,
    ) : PayPalStoreDeclinedPaymentResult
}
