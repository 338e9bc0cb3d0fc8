package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * The SDK screen of a dev-mode QR-code refund: the wallet turns its end state into the wallet's
 * result, which closes the screen.
 */
internal abstract class DevModeQrcRefundContainer : TorlatroFragment() {

    abstract fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult

    abstract fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult

    fun setState(state: DevModeQrcRefundState) = sdkViewModel.finish(
        when (state) {
            is DevModeQrcRefundState.Failed -> failedResult(state)
            is DevModeQrcRefundState.Completed -> successResult(state)
        }
    )
}
