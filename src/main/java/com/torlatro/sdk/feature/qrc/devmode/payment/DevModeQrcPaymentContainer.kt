package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentResult
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * The SDK screen of a dev-mode QR-code payment: shows the wallet's payment screen and hands the
 * outcome back. A completed payment closes the screen at once; a failed one closes it from its
 * failed screen.
 */
internal abstract class DevModeQrcPaymentContainer : TorlatroFragment() {

    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(DevModeQrcPaymentViewModel::class.java) }

    abstract fun onCreatePaymentFragment(): DevModeQrcPaymentFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dev_mode_qrc_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.qrc_root_container, onCreatePaymentFragment()).commitNow()
        }
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is DevModeQrcPaymentState.Completed -> sdkViewModel.finish(QrcPaymentResult.Completed(state.paymentId))
                is DevModeQrcPaymentState.Failed -> sdkViewModel.prepareResult(QrcPaymentResult.Failed(state.reason))
                else -> {}
            }
        }
        viewModel.onStart()
    }
}
