/*
 * Holds the outcome of an offline-payment support check. Completed carries a payload saying
 * whether offline payment is supported, while Failed carries an OfflineCardFailureReason instead
 * of a payload.
 */
package com.torlatro.sdk.feature.cardreader.payment.offline.api

import com.torlatro.sdk.feature.cardreader.payment.failure.OfflineCardFailureReason
import com.torlatro.sdk.ui.TorlatroApiResult

sealed class VerifyOfflinePaymentSupportResult {
    data class Payload(
        val isSupported: Boolean,
    )

    class Completed(override val payload: Payload) :
        VerifyOfflinePaymentSupportResult(),
        TorlatroApiResult.Completed<Payload>

    class Failed(override val reason: OfflineCardFailureReason) :
        VerifyOfflinePaymentSupportResult(),
        TorlatroApiResult.Failed
}
