/*
 * Result of reading one stored declined payment: the payment on success, or the reason retrieval
 * failed.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

internal sealed interface PayPalOfflineDeclinedPaymentReadResult {
    data class Success(val payment: PayPalStoredDeclinedPayment) : PayPalOfflineDeclinedPaymentReadResult
    data class Failed(val reason: PayPalRetrievePaymentFailureReason) : PayPalOfflineDeclinedPaymentReadResult
}
