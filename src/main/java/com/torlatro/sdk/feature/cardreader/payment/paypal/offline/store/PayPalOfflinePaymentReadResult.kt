/*
 * Result of reading one stored payment: the decrypted payment, or why reading failed.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

sealed interface PayPalOfflinePaymentReadResult {
    data class Success(val payment: PayPalStoredPayment) : PayPalOfflinePaymentReadResult
    data class Failed(val reason: PayPalRetrievePaymentFailureReason) : PayPalOfflinePaymentReadResult
}
