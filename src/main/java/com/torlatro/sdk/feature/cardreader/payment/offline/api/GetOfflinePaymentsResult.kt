package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

/**
 * Either the list of offline payments or a failure reason. The sealed type makes when expressions
 * exhaustive.
 */
sealed class GetOfflinePaymentsResult {
    /**
     * Get offline payments request completed.
     * @property payload returned offline payments.
     * @see OfflinePaymentInfo
     */
    class Completed(override val payload: List<OfflinePaymentInfo>) : GetOfflinePaymentsResult(), TorlatroApiResult.Completed<List<OfflinePaymentInfo>>

    /**
     * Offline payments fetching failed.
     * @property reason real reason why the payments fetching was failed.
     */
    class Failed(override val reason: OfflineCardFailureReason) : GetOfflinePaymentsResult(), TorlatroApiResult.Failed
}
