/*
 * Holds the outcome of an offline-payment readiness check. Completed carries a payload saying
 * whether the device is ready, while Failed carries an OfflineCardFailureReason instead of a
 * payload.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class VerifyOfflinePaymentReadinessResult {
    data class Payload(
        val isReady: Boolean,
    )

    class Completed(override val payload: Payload) :
        VerifyOfflinePaymentReadinessResult(),
        TorlatroApiResult.Completed<Payload>

    class Failed(override val reason: OfflineCardFailureReason) :
        VerifyOfflinePaymentReadinessResult(),
        TorlatroApiResult.Failed
}
