package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone

/**
 * The in-app tipping pages: the offer first, then the custom tip once the customer adds one, as
 * the activity-scoped [TippingViewModel] says. Below them, when the reader offers accessibility
 * modes, a button opens the [AccessibilityBottomSheet]; its pick or its dismissal goes back to the
 * view model.
 */
internal class InAppTippingUiFragment : Fragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {

    private val viewModel: TippingViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_in_app_tipping_ui, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val accessibilityButton = view.findViewById<View>(R.id.in_app_tipping_accessibility_button)
        accessibilityButton.setOnClickListener { viewModel.intent(ViewIntent.ShowAccessibilityModes) }

        viewModel.state.observe(viewLifecycleOwner) { state ->
            accessibilityButton.setVisibilityVisibleOrGone(viewModel.supportedAccessibilityModes.isNotEmpty())
            when (state) {
                is State.OfferTipping -> showPage(OFFER_PAGE) { TippingOfferFragment.newInstance() }
                is State.EnteringCustomPercentOption,
                is State.EnteringCustomAmountOption,
                is State.NotValidCustomPercentOption,
                is State.NotValidCustomAmountOption,
                -> showPage(CUSTOM_OPTION_PAGE) { TippingCustomOptionFragment.newInstance() }
                is State.ShowAccessibilityModeOptions -> {
                    val sheet = AccessibilityBottomSheet.newInstance(viewModel.supportedAccessibilityModes)
                    sheet.listener = this
                    sheet.show(childFragmentManager, AccessibilityBottomSheet.TAG)
                }
            }
        }
    }

    /** Shows the page unless it is already the one shown; the page draws itself from the state. */
    private fun showPage(tag: String, page: () -> Fragment) {
        if (childFragmentManager.findFragmentByTag(tag) != null) return
        childFragmentManager.beginTransaction()
            .replace(R.id.in_app_tipping_page_container, page(), tag)
            .commitNowAllowingStateLoss()
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) =
        viewModel.intent(ViewIntent.SelectAccessibilityMode(mode))

    override fun onDismiss() = viewModel.intent(ViewIntent.HideAccessibilityModes)

    private companion object {
        const val OFFER_PAGE = "in_app_tipping_offer"
        const val CUSTOM_OPTION_PAGE = "in_app_tipping_custom_option"
    }
}
