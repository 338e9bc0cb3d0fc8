package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFailureReason

/**
 * The outcomes a developer can pick for a simulated QR-code payment; a failure names its reason.
 */
internal enum class DevModeQrcPaymentCases(val failure: QrcPaymentFailureReason?) {
    Approved(null),
    Declined(QrcPaymentFailureReason.Declined),
    Expired(QrcPaymentFailureReason.Expired),
}
