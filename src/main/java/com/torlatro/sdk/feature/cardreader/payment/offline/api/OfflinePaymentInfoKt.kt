/*
 * Converts three payment sources into the same OfflinePaymentInfo summary. Each one passes the
 * local id, the amount and the local transaction time, in that order.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.payment.localTransactionId
import com.torlatro.sdk.feature.cardreader.payment.localTransactionTime
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.store.PayPalStoredPayment

/**
 * The stored payment's local transaction time becomes merchantApprovedAt unchanged.
 */
internal fun StoredPayment.toOfflinePaymentInfo(): OfflinePaymentInfo {
    return OfflinePaymentInfo(localTransactionId, amount, localTransactionTime)
}

internal fun TransactionApprovedPayload.toOfflinePaymentInfo(): OfflinePaymentInfo {
    // The payload's transaction time can be null, and in that case -1 is stored because
    // merchantApprovedAt is not nullable.
    return OfflinePaymentInfo(localTransactionId(), amount(), localTransactionTime() ?: -1L)
}

internal fun PayPalStoredPayment.toOfflinePaymentInfo(): OfflinePaymentInfo {
    return OfflinePaymentInfo(localTransactionId, amount, localTransactionTime)
}
