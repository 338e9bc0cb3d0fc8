/*
 * Adds one view per DevModeQrcPaymentCases value, in declaration order. A pick goes to the view
 * model scoped to the activity, the same one the container observes.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import androidx.lifecycle.ViewModelProvider
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

/**
 * One selectable view per outcome; picking one runs the simulated payment.
 */
internal class DevModeQrcPaymentSelectionFragment : DevModeSelectionFragment() {
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(DevModeQrcPaymentViewModel::class.java) }

    override fun showCases() {
        DevModeQrcPaymentCases.values().forEach { case ->
            addCaseView(case) { viewModel.onCaseClicked(case) }
        }
    }
}
