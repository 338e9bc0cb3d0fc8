/*
 * Holds one stored declined offline payment with its serialized request and a forward attempt
 * count starting at zero.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.store

import java.util.UUID

data class StoredDeclinedPayment(
    val localTransactionId: String,

    val localTransactionTime: Long,

    val expiryTime: Long,

    val deferredRequest: String,

    val paymentSessionId: UUID,

    val forwardAttempts: Int = 0,
)
