package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult
import kotlinx.coroutines.flow.SharedFlow

/**
 * On success, callers receive a SharedFlow. A collector only sees events emitted after it starts
 * collecting, unless the flow replays.
 */
sealed class ObserveOfflineEventResult {
    /**
     * Observing offline payment events started.
     * @property payload the offline events sharedFlow
     * @see OfflinePaymentEvent
     */
    class Completed(override val payload: SharedFlow<OfflinePaymentEvent>) : ObserveOfflineEventResult(), TorlatroApiResult.Completed<SharedFlow<OfflinePaymentEvent>>

    /**
     * Observing offline payment events failed.
     *
     * @property reason real reason why the observing was failed
     */
    class Failed(override val reason: OfflineCardFailureReason) : ObserveOfflineEventResult(), TorlatroApiResult.Failed
}
