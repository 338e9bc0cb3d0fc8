/*
 * Reasons a stored payment can't be retrieved: not found, or decryption failed.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

enum class PayPalRetrievePaymentFailureReason {
    NOT_FOUND,
    DECRYPTION_FAILED,
}
