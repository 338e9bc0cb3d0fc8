/*
 * Light row view holding the id, the raw session id, the time and the attempt count.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

data class SimplifiedStoredPayment(
    val localTransactionId: String,
    val paymentSessionId: String,
    val localTransactionTime: Long,
    val attempts: Int
)
