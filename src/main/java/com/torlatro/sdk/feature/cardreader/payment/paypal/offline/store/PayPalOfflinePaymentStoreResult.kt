package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

/**
 * Result of attempting to store a payment for offline forwarding.
 */
sealed interface PayPalOfflinePaymentStoreResult {
    /**
     * Payment was successfully stored.
     */
    object Success : PayPalOfflinePaymentStoreResult

    /**
     * Failed to store the payment.
     *
     * @property reason The reason for the failure
     */
    data class Failed(
        val reason: PayPalStorePaymentFailureReason,
    ) : PayPalOfflinePaymentStoreResult
}
