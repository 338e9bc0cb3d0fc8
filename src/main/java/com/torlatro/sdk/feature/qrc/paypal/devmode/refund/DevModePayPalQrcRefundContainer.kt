/*
 * Turns final dev-mode refund states into PayPal refund results. The shared container calls
 * failedResult or successResult and uses the TorlatroResult it gets back.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.refund

import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundContainer
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState
import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.ui.TorlatroResult

internal class DevModePayPalQrcRefundContainer : DevModeQrcRefundContainer() {

    //region Functions
    override fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult =
        PayPalQrcRefundResult.Failed(state.reason.toPayPalQrcRefundFailureReason())

    /**
     * Passes the completed refund through unchanged.
     */
    override fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult =
        PayPalQrcRefundResult.Completed(state.refund)
    //endregion
}
