package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.Transaction

/**
 * Each subtype copies its payload's localTransactionId here, so listeners can group events for one
 * payment without matching on subtype. It can be null.
 */
sealed class OfflinePaymentEvent(val localTransactionId: String?) {
    /**
     * Offline payment approved by the merchant.
     *
     * @property payload approved offline payment information
     * @see OfflinePaymentInfo
     */
    data class MerchantApproved(val payload: OfflinePaymentInfo) : OfflinePaymentEvent(payload.localTransactionId)

    /**
     * Offline payment forwarding started.
     *
     * @property payload offline payment information
     * @see OfflinePaymentInfo
     */
    data class ProcessingOnline(val payload: OfflinePaymentInfo) : OfflinePaymentEvent(payload.localTransactionId)

    /**
     * Offline payment processed by the server.
     *
     * @property payload offline payment processing result.
     * @see Transaction.ForwardResultPayload
     */
    data class ProcessedOnline(val payload: Transaction.ForwardResultPayload) : OfflinePaymentEvent(payload.localTransactionId)
}
