/*
 * Shows the dev-mode PayPal QR-code payment screen. The base fragment runs the flow, and this
 * subclass supplies the PayPal title and the failed, selection and loading child fragments. Once
 * the view exists, states from the activity-scoped view model go to setState, so each state change
 * re-renders the screen.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentState
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal class DevModePayPalQrcPaymentFragment : DevModeQrcPaymentFragment() {

    //region Properties <editor-fold desc="Properties">
    override val titleResId = R.string.dev_mode_qrc_paypal_payment_title
    //endregion

    //region Dependencies
    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels()
    // endregion

    //region Observers
    private val observer = Observer<DevModeQrcPaymentState> { state -> setState(state) }
    //endregion

    //region Functions <editor-fold desc="Functions">
    override fun onCreateFailedFragment(): FailedFragment = DevModePayPalQrcFailedFragment()

    override fun onCreateSelectionFragment(): DevModeSelectionFragment = DevModeQrcPaymentSelectionFragment()

    override fun onCreateLoadingFragment(): DevModeLoadingFragment = DevModeLoadingFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Binding to viewLifecycleOwner stops delivery once the view is destroyed and avoids
        // stacking observers when the view is recreated.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
    //endregion
}
