package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

/**
 * The outcome of fetching offline payment limits is exactly one of Completed or Failed, so a when
 * over it needs no else branch.
 */
sealed class GetOfflinePaymentLimitsResult {
    /**
     * Offline payment limits fetching completed.
     * @property payload returned offline payment limits payload
     * @see OfflinePaymentLimits
     */
    class Completed(override val payload: OfflinePaymentLimits) : GetOfflinePaymentLimitsResult(), TorlatroApiResult.Completed<OfflinePaymentLimits>

    /**
     * Offline payment limits fetching failed.
     *
     * @property reason real reason why the limits fetching was failed
     */
    class Failed(override val reason: OfflineCardFailureReason) : GetOfflinePaymentLimitsResult(), TorlatroApiResult.Failed
}
