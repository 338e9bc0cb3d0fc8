package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

/**
 * Either the summed amount of stored approved offline payments or a failure reason. Sealed, so
 * when needs no else branch.
 */
sealed class GetTotalStoredAmountResult {
    /**
     * Get offline payments total amount request completed.
     * @property payload total amount in the offline store from all the approved offline payments
     */
    class Completed(override val payload: Payload) : GetTotalStoredAmountResult(), TorlatroApiResult.Completed<Payload>

    /**
     * Operation failed.
     *
     * @property reason real reason why the info fetching was failed
     */
    class Failed(override val reason: OfflineCardFailureReason) : GetTotalStoredAmountResult(), TorlatroApiResult.Failed

    data class Payload(val totalAmount: Long)
}
