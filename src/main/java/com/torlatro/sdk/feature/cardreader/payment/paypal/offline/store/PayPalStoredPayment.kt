/*
 * Immutable record of one stored offline payment: its deferred request, plus forward-attempt count
 * and process state, both starting at zero.
 */
package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

data class PayPalStoredPayment(
    val localTransactionId: String,
    val userId: String,
    val paymentSessionId: String,
    val localTransactionTime: Long,
    val expiryTime: Long,
    val amount: Long,
    val deferredRequest: String,
    val forwardAttempts: Int = 0,
    val processState: Int = 0,
)
