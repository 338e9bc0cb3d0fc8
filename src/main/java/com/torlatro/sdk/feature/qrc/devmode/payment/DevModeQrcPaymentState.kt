package com.torlatro.sdk.feature.qrc.devmode.payment

import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentFailureReason

/**
 * The dev-mode QR-code payment: pick an outcome, wait while it "runs", then the outcome.
 */
internal sealed class DevModeQrcPaymentState {
    object Initial : DevModeQrcPaymentState()
    object Selection : DevModeQrcPaymentState()
    object Loading : DevModeQrcPaymentState()
    class Completed(val paymentId: String) : DevModeQrcPaymentState()
    class Failed(val reason: QrcPaymentFailureReason) : DevModeQrcPaymentState()
}
