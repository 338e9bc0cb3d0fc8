package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

/**
 * Interface for storing payments for offline forwarding.
 */
internal interface PayPalStorePaymentManager {
    /**
     * Stores an approved transaction for offline forwarding.
     *
     * @param transaction The approved payment context
     * @return Result of the store operation, including the approved payload if successful
     */
    fun storePayment(transaction: PayPalApprovedOfflineTransaction): PayPalStorePaymentResult

    /**
     * Stores a declined transaction for its retention period.
     *
     * @param transaction The declined transaction context
     * @return Result of the store operation
     */
    fun storeDeclinedPayment(transaction: PayPalDeclinedOfflineTransaction): PayPalStoreDeclinedPaymentResult

    /**
     * Every call returns a new instance. The implementation holds only a logger, so instances
     * behave the same.
     */
    companion object {
        fun create(): PayPalStorePaymentManager = PayPalStorePaymentManagerImpl()
    }
}
