/*
 * Shows one selectable view per DevModeCardRefundCases value. Clicking a view hands that case and
 * the context to the refund view model, which it shares with the host fragment through activity
 * scope.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeCardRefundSelectionFragment : DevModeSelectionFragment() {
    private val viewModel: DevModeCardRefundViewModel by activityViewModels()

    override fun showCases() {
        val context = context ?: return
        DevModeCardRefundCases.values().forEach { case ->
            addCaseView(case) { viewModel.onCaseClicked(case, context) }
        }
    }
}
