package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.feature.qrc.refund.QrcRefundFailureReason

/**
 * How a dev-mode QR-code refund ended; [Completed.refund] is the simulated refund's id.
 */
internal sealed class DevModeQrcRefundState {
    class Completed(val refund: String) : DevModeQrcRefundState()
    class Failed(val reason: QrcRefundFailureReason) : DevModeQrcRefundState()
}
