/*
 * PayPal's public refund failure reasons. They are parcelable so a PayPal refund result can carry
 * them. Each maps one-to-one from the wallet-independent internal reasons.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.refund.QrcRefundFailureReason
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a PayPal QR-code refund failed.
 */
@Parcelize
enum class PayPalQrcRefundFailureReason : FailureReason, Parcelable {
    NotRefundable,
    AmountTooHigh,
    TechnicalError,
}

/**
 * The when covers every internal reason, so adding one there stops compilation until it is mapped
 * here.
 */
internal fun QrcRefundFailureReason.toPayPalQrcRefundFailureReason(): PayPalQrcRefundFailureReason = when (this) {
    QrcRefundFailureReason.NotRefundable -> PayPalQrcRefundFailureReason.NotRefundable
    QrcRefundFailureReason.AmountTooHigh -> PayPalQrcRefundFailureReason.AmountTooHigh
    QrcRefundFailureReason.TechnicalError -> PayPalQrcRefundFailureReason.TechnicalError
}
