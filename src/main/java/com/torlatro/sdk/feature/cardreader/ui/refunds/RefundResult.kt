/*
 * The two outcomes a refund screen returns, each parcelable so it can travel back to the host in a
 * bundle.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * What a refund screen hands back to the host.
 */
sealed class RefundResult : TorlatroResult {

    /**
     * Parcelize writes the payload into the parcel, so RefundPayload must itself be parcelable.
     */
    @Parcelize
    class Completed(override val payload: RefundPayload) : RefundResult(), TorlatroResult.Completed<RefundPayload>

    @Parcelize
    class Failed(override val reason: RefundFailureReason) : RefundResult(), TorlatroResult.Failed
}
