/*
 * Hosts the in-app tipping screen during a card payment and links two activity-scoped view models.
 * When payment reaches WaitingForGratuity, it swaps in the tipping UI child, starts observing
 * tipping state and sends a Start intent with amount, currency, limits and accessibility mode.
 * Tipping outcomes become payment view intents: gratuity chosen, cancel, or showing, hiding or
 * selecting accessibility modes. A PromptNeeded payment state sends Continue back to tipping.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent.SelectGratuity
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.CardPaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.tipping.ui.InAppTippingUiFragment
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.TipAmountEntered

internal class InAppTippingFragment: PaymentFragment() {
    /**
     * The companion object is itself a no-argument factory function, so it can be passed wherever
     * a () -> InAppTippingFragment is expected.
     */
    companion object Factory : () -> InAppTippingFragment {
        override fun invoke() = InAppTippingFragment()
    }

    /**
     * Both view models are activity-scoped, so this fragment and the tipping UI child share the
     * same instances.
     */
    private val viewModel by activityViewModels<CardPaymentViewModel>()
    private val tippingViewModel by activityViewModels<TippingViewModel>()

    /**
     * Each tipping state maps to exactly one payment view intent; the when has no else branch, so
     * any other state is ignored.
     */
    private val observer = Observer<TippingViewModel.State> {
        when (it) {
            is TipAmountEntered -> onTipAmountEntered(it)
            is TippingViewModel.State.Cancelled -> onTipCancelled()
            is TippingViewModel.State.SelectAccessibilityMode -> onBottomSheetSelectAccessibilityMode(it.accessibilityModeType)
            is TippingViewModel.State.ShowAccessibilityModeOptions -> onShowAccessibilityModeOptions()
            is TippingViewModel.State.HideAccessibilityModeOptions -> onHideAccessibilityModeOptions()
        }
    }

    private fun onBottomSheetSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    private fun onHideAccessibilityModeOptions() {
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModesInGratuity)
    }

    private fun onShowAccessibilityModeOptions() {
        viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
    }

    private fun onTipAmountEntered(state: TipAmountEntered) {
        // The gratuity, its type and the preset flag are passed through unchanged.
        viewIntent(SelectGratuity(state.gratuity, state.type, state.isPreset))
    }

    private fun onTipCancelled() {
        viewIntent(PaymentViewModel.ViewIntent.Cancel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.payment_fragment_in_app_tipping, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only PromptNeeded is handled here; all other payment states are ignored by this
        // fragment.
        viewModel.state.observe(viewLifecycleOwner) {
            when (it) {
                is CardPaymentViewModel.State.PromptNeeded -> {
                    tippingViewModel.intent(TippingViewModel.ViewIntent.Continue)
                }
                else -> {}
            }
        }
    }

    override fun onWaitingForGratuity(state: PaymentViewModel.State.WaitingForGratuity) {
        val inAppTippingUiFragment = InAppTippingUiFragment()
        // commitNowAllowingStateLoss runs the replace synchronously, so the child fragment is
        // attached before tipping starts. It also does not throw if the state was already saved.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.payment_in_app_tipping_root_view, inAppTippingUiFragment)
            .commitNowAllowingStateLoss()

        tippingViewModel.state.observe(viewLifecycleOwner, observer)
        // Only high contrast and speech mode carry over into tipping; any other mode starts
        // tipping with null.
        val accessibilityMode = when (state.info.accessibilityMode) {
            is AccessibilityMode.HighContrast -> AccessibilityModeType.HighContrast
            is AccessibilityMode.SpeechMode -> AccessibilityModeType.Speech
            else -> null
        }
        tippingViewModel.intent(
            TippingViewModel.ViewIntent.Start(
                state.info.amount(),
                state.info.currency,
                state.mode,
                state.maxPercentage,
                state.allowCents,
                state.supportedAccessibilityModes,
                accessibilityMode,
            )
        )
    }

    override fun onWrongGratuityValue(state: PaymentViewModel.State.WrongGratuityValue) {
    }
}
