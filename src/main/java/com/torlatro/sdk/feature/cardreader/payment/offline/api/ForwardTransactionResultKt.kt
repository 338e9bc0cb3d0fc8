/*
 * Builds a forwarding result from a deferred server response and the stored offline payment that
 * the response answers. Card and approval fields come from the response, while the transaction
 * reference comes from the stored payment.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.offline.forward.DeferredResponsePayload
import com.torlatro.sdk.feature.cardreader.payment.offline.store.StoredPayment
import com.torlatro.sdk.feature.cardreader.payment.offline.store.toTransactionReference

fun DeferredResponsePayload.toResult(storedPayment: StoredPayment): Transaction.ForwardResultPayload {
    // Gratuity is read from the reference's gratuityAmount entry, and a missing reference, a
    // missing key or non-numeric text gives null.
    val reference = storedPayment.toTransactionReference()

    return ForwardTransactionResultImpl(
        transactionId,
        amount,
        reference?.get("gratuityAmount")?.toLongOrNull(),
        cardType,
        entryMode,
        cvm,
        tsi,
        tvr,
        authorizationCode,
        applicationName,
        aid,
        maskedPan,
        reference,
        referenceNumber,
        approved,
        localTransactionId,
    )
}
