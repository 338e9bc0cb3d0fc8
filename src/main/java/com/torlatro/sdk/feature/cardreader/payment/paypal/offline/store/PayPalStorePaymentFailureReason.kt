package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

/**
 * Internal reason for store payment failure at the storage layer.
 * This is then mapped to the public [OfflineTransactionFailureReason].
 */
enum class PayPalStorePaymentFailureReason {
    /**
     * Payment data is invalid.
     */
    INVALID_DATA,

    /**
     * A payment with this authorization request ID already exists.
     */
    DUPLICATE_PAYMENT,

    /**
     * Failed to encrypt the payment data.
     */
    ENCRYPTION_FAILED,

    /**
     * Database operation failed.
     */
    DATABASE_ERROR,
}
