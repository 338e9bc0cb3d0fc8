/*
 * Shows the tipping offer screen. It inflates the layout, hides the presentation area and tints
 * the back icon when the theme is high contrast, and sends cancel, add-tip and skip-tip taps to
 * the activity-scoped TippingViewModel as view intents. It observes the view model's state and
 * reacts only to the offer state, writing the formatted amount into the total amount component.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.tipping.ui.R
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.ViewIntent
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import java.util.Locale

class TippingOfferFragment : Fragment() {
    companion object {
        fun newInstance(): TippingOfferFragment {
            return TippingOfferFragment()
        }
    }

    /**
     * Scoped to the hosting activity, so other fragments of that activity share this same
     * instance, its state and its intents.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    /**
     * These are set in onViewCreated, and reading them before that throws.
     */
    private lateinit var toolbar: Toolbar
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var presentationArea: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_tipping_offer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        totalAmountComponent = view.findViewById(R.id.totalAmount)
        presentationArea = view.findViewById(R.id.presentation_area)
        // The area is hidden under a high-contrast theme and shown under any other theme.
        presentationArea.setVisibilityVisibleOrGone(!requireContext().theme.isHighContrast())
        toolbar.setNavigationOnClickListener { viewModel.intent(ViewIntent.Cancel) }

        if (requireContext().theme.isHighContrast()) {
            val colorOnPrimary = requireContext().theme.obtainColor(
                R.attr.contrast_color_on_primary,
                0
            )

            // The navigation icon may be null, and then nothing is tinted.
            toolbar.navigationIcon?.setTint(colorOnPrimary)
        }

        view.findViewById<Button>(R.id.tipping_add_tip).setOnClickListener {
            viewModel.intent(ViewIntent.AcceptTippingOffer)
        }

        view.findViewById<Button>(R.id.tipping_skip_tip).setOnClickListener {
            viewModel.intent(ViewIntent.DeclineTippingOffer)
        }

        // The observer is tied to the view lifecycle, so updates stop once the view is destroyed.
        // States other than OfferTipping are ignored.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is State.OfferTipping -> onOfferTipping(state)
                else -> {}
            }
        }
    }

    private fun onOfferTipping(state: State.OfferTipping) {
        // A new formatter is built for each emission, using the state's currency and the locale
        // that is the default at that moment.
        val currencyFormatter: CurrencyFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
        totalAmountComponent.setOttoAmount(currencyFormatter.formatAsOttoAmount(state.amount))
    }
}
