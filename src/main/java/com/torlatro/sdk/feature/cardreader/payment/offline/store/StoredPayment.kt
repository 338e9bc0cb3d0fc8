/*
 * Holds one stored approved offline payment, including its amount, references string and
 * serialized request, with forward attempts and process state starting at zero.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.util.UUID

data class StoredPayment(
    val localTransactionId: String,

    val userId: String,

    val paymentSessionId: UUID,

    val references: String,

    val localTransactionTime: Long,

    val expiryTime: Long,

    val amount: Long,

    val deferredRequest: String,

    val forwardAttempts: Int = 0,

    val processState: Int = 0,
)
