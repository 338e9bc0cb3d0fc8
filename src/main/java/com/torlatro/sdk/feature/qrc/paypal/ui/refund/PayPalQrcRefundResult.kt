package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * What a PayPal QR-code refund hands back: the refund's id, or why it failed.
 */
sealed class PayPalQrcRefundResult : TorlatroResult {
    @Parcelize class Completed(override val payload: String) : PayPalQrcRefundResult(), TorlatroResult.Completed<String>
    @Parcelize class Failed(override val reason: PayPalQrcRefundFailureReason) : PayPalQrcRefundResult(), TorlatroResult.Failed
}
