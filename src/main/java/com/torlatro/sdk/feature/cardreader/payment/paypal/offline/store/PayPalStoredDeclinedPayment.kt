package com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store

/**
 * Represents a declined payment stored for its retention period.
 */
data class PayPalStoredDeclinedPayment(
    val localTransactionId: String,
    val userId: String,
    val paymentSessionId: String, // PayPal Payment Session ID
    val localTransactionTime: Long, // Unix millis
    val expiryTime: Long, // Unix millis
    val deferredRequest: String, // Order request
    val forwardAttempts: Int = 0,
)
