package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * What a QR-code payment hands back: the paid payment's id, or why it failed.
 */
sealed class QrcPaymentResult : TorlatroResult {
    @Parcelize class Completed(override val payload: String) : QrcPaymentResult(), TorlatroResult.Completed<String>
    @Parcelize class Failed(override val reason: QrcPaymentFailureReason) : QrcPaymentResult(), TorlatroResult.Failed
}

@Parcelize
enum class QrcPaymentFailureReason : FailureReason, Parcelable {
    Declined,
    Expired,
}
