/*
 * Closed set of states in the dev-mode refund flow. The host shows a screen for Selection and
 * Loading, and it ends the flow on Completed with its payload, on Failed with its reason, or on
 * Invalid.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

internal sealed class DevModeCardRefundState {
    object Initial : DevModeCardRefundState()
    object Selection : DevModeCardRefundState()
    object Loading : DevModeCardRefundState()
    class Completed(val payload: RefundPayload) : DevModeCardRefundState()
    class Failed(val reason: RefundFailureReason) : DevModeCardRefundState()
    object Invalid : DevModeCardRefundState()
}
