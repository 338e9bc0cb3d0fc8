/*
 * Shows the custom tip editor, where the customer enters a tip either as a percentage or as a
 * fixed amount, using tabs, a keypad, plus/minus buttons and a pay button. Every input is sent as
 * an intent to a TippingViewModel shared with the activity, and the fragment does no arithmetic of
 * its own. It observes the view model's state and redraws for four custom-entry states: two valid
 * ones and two invalid ones. Each redraw formats the original amount, the tip and the total with
 * the default locale. In speech accessibility mode it also reads out the current tip or the
 * validation error through the helper view. Views are bound in onViewCreated before the observer
 * is registered, because every render method writes to the lateinit view fields.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.google.android.material.tabs.TabLayout
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.components.totalamount.OttoTotalAmountCurrencyPosition
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.tipping.core.GratuityAmountValidator
import com.torlatro.sdk.feature.tipping.ui.keypad.KeypadView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.isSpeechMode
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import com.torlatro.sdk.feature.tipping.ui.utils.SeeingImpairedHelperView
import com.torlatro.sdk.feature.tipping.ui.utils.toFormattedString
import java.util.Locale

internal class TippingCustomOptionFragment : Fragment() {
    private lateinit var totalAmountComponent: OttoTotalAmountComponent
    private lateinit var payButton: Button
    private lateinit var tabLayout: TabLayout
    private lateinit var originalAmountText: TextView
    private lateinit var errorText: TextView
    private lateinit var helperView: SeeingImpairedHelperView
    private lateinit var toolbar: Toolbar
    private lateinit var presentationArea: View
    /**
     * Lets the first speech-mode percent render read out instructions instead of the current tip.
     * It is a fragment field, so it stays true while this fragment instance lives, even if its
     * view is recreated.
     */
    private var introductionPlayed: Boolean = false


    /**
     * The view model is scoped to the activity, so the tipping state outlives this fragment and is
     * the same instance that the activity's other fragments use.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    companion object {
        fun newInstance(): TippingCustomOptionFragment {
            return TippingCustomOptionFragment()
        }
    }

    /**
     * Renders the valid fixed-amount entry. The tip goes into the total-amount component as an
     * Otto amount, while the original amount and the total are formatted with the full currency
     * formatter.
     */
    private fun onEnteringCustomAmountOption(state: TippingViewModel.State.EnteringCustomAmountOption) {
        val amountFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
        // The builder is left unbuilt so that dropCoins() can be added only when useCents is
        // false, before build() is called on the next statement.
        val gratuityCurrencyFormatter =
            CurrencyFormatter
                .Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
        val gratuityFormatter =
            (if (state.useCents.not()) gratuityCurrencyFormatter.dropCoins() else gratuityCurrencyFormatter).build()
        helperView.setVisibilityVisibleOrGone(isSpeechMode(state.accessibilityModeType))
        originalAmountText.text = toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        totalAmountComponent.setOttoAmount(gratuityFormatter.formatAsOttoAmount(state.gratuity))
        // Hides any error shown by an earlier invalid state.
        errorText.visibility = View.GONE
        // Index 1 is the amount tab. If it is not already selected, TabLayout calls onTabSelected,
        // which sends SwitchToAmount back to the view model. If it is already selected, only the
        // empty onTabReselected runs.
        tabLayout.selectTab(tabLayout.getTabAt(1))
        // One formatted total is reused for the button label, its content description and the
        // spoken text, so all three always match.
        val totalText = amountFormatter.format(state.total).toString()
        payButton.text =
            getString(R.string.in_app_tipping_total_format, totalText)
        payButton.contentDescription =
            getString(R.string.in_app_tipping_total_format, totalText)
        if (isSpeechMode(state.accessibilityModeType)) {
            helperView.speak(
                context = state.amount,
                text = getString(
                    R.string.speech_in_app_tipping_current_tip,
                    toFormattedString(gratuityFormatter.formatAsOttoAmount(state.gratuity)),
                    totalText
                )
            )
        }
    }

    /**
     * Renders the valid percentage entry. The gratuity is shown as a bare number with a "%" symbol
     * placed after it, so a gratuity of 15 appears as 15 followed by %.
     */
    private fun onEnteringCustomOption(state: TippingViewModel.State.EnteringCustomPercentOption) {
        val amountFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
        helperView.setVisibilityVisibleOrGone(isSpeechMode(state.accessibilityModeType))
        originalAmountText.text =
            toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        originalAmountText.contentDescription =
            toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        totalAmountComponent.setTotalAmountValue(state.gratuity.toString())
        totalAmountComponent.setAmountCurrencySymbol("%")
        totalAmountComponent.setAmountCurrencyPosition(OttoTotalAmountCurrencyPosition.END)
        errorText.visibility = View.GONE
        // Index 0 is the percent tab. Selecting it follows the same listener path as the amount
        // tab, here sending SwitchToPercent.
        tabLayout.selectTab(tabLayout.getTabAt(0))
        val totalText = amountFormatter.format(state.total).toString()
        payButton.text =
            getString(R.string.in_app_tipping_total_format, totalText)
        payButton.contentDescription =
            getString(R.string.in_app_tipping_total_format, totalText)
        if (isSpeechMode(state.accessibilityModeType)) {
            // The first speech-mode render speaks the entry instructions. Later renders speak the
            // percentage and the new total, wrapping the percentage in the speech_in_app_percent
            // string.
            if (!introductionPlayed) {
                helperView.speak(
                    context = state.amount,
                    text = getString(R.string.speech_in_app_tipping_custom_tip_instructions)
                )
                introductionPlayed = true
            } else {
                helperView.speak(
                    context = state.amount,
                    text = getString(
                        R.string.speech_in_app_tipping_current_tip,
                        getString(
                            R.string.speech_in_app_percent,
                            state.gratuity.toString()
                        ),
                        totalText
                    )
                )
            }
        }
    }

    /**
     * Renders an invalid fixed amount. It still shows the amounts the user entered, so they can
     * see the value that failed validation.
     */
    private fun onNotValidCustomAmountOption(
        state: TippingViewModel.State.NotValidCustomAmountOption,
    ) {
        val amountFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
        val gratuityCurrencyFormatter =
            CurrencyFormatter
                .Builder()
                .currency(state.currency)
                .locale(Locale.getDefault())
        val gratuityFormatter =
            (if (state.useCents.not()) gratuityCurrencyFormatter.dropCoins() else gratuityCurrencyFormatter).build()
        originalAmountText.text = toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        totalAmountComponent.setOttoAmount(gratuityFormatter.formatAsOttoAmount(state.gratuity))

        // run lets return@run skip the error display, tab selection and speech when the result is
        // neither TooHigh nor TooLow. The pay button is still updated after the block.
        run {
            val errorMessage = when (state.validationResult) {
                // The over-limit message formats maxAmount with the same formatter as the tip, so
                // it uses the same coin handling as the amount on screen.
                GratuityAmountValidator.Result.TooHigh -> getString(
                    R.string.in_app_tipping_amount_over_limit,
                    gratuityFormatter.format(state.maxAmount)
                )

                GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
                else -> null
            } ?: return@run

            errorText.text = errorMessage
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(1))

            if (isSpeechMode(state.accessibilityModeType)) {
                helperView.speak(
                    context = state.amount,
                    text = errorMessage
                )
            }
        }

        val totalText = amountFormatter.format(state.total).toString()
        payButton.text =
            getString(R.string.in_app_tipping_total_format, totalText)
        payButton.contentDescription =
            getString(R.string.in_app_tipping_total_format, totalText)
    }

    /**
     * Renders an invalid percentage. It updates the pay button before the error block; the block
     * touches only the error text, tab and speech, so this order does not change the result.
     */
    private fun onNotValidCustomPercentOption(
        state: TippingViewModel.State.NotValidCustomPercentOption,
    ) {
        val amountFormatter = CurrencyFormatter.Builder()
            .currency(state.currency)
            .locale(Locale.getDefault())
            .build()
        originalAmountText.text =
            toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        originalAmountText.contentDescription =
            toFormattedString(amountFormatter.formatAsOttoAmount(state.amount))
        totalAmountComponent.setTotalAmountValue(state.gratuity.toString())
        totalAmountComponent.setAmountCurrencySymbol("%")
        totalAmountComponent.setAmountCurrencyPosition(OttoTotalAmountCurrencyPosition.END)

        val totalText = amountFormatter.format(state.total).toString()
        payButton.text =
            getString(R.string.in_app_tipping_total_format, totalText)
        payButton.contentDescription =
            getString(R.string.in_app_tipping_total_format, totalText)

        run {
            val errorMessage = when (state.validationResult) {
                GratuityAmountValidator.Result.TooHigh -> getString(
                    R.string.in_app_tipping_percentage_over_limit,
                    "${state.maxPercentage}%"
                )
                GratuityAmountValidator.Result.TooLow -> getString(R.string.gratuity_under_limit_title)
                else -> null
            } ?: return@run

            errorText.text = errorMessage
            errorText.visibility = View.VISIBLE
            tabLayout.selectTab(tabLayout.getTabAt(0))

            if (isSpeechMode(state.accessibilityModeType)) {
                helperView.speak(
                    context = state.amount,
                    text = errorMessage
                )
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_tipping_custom_option, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.tabLayout)
        originalAmountText = view.findViewById(R.id.original_amount)
        totalAmountComponent = view.findViewById(R.id.total_amount)
        errorText = view.findViewById(R.id.error_text)
        toolbar = view.findViewById(R.id.toolbar)
        presentationArea = view.findViewById(R.id.presentation_area)

        val isHighContrast = isHighContrast(requireContext().theme)

        // The decorative presentation area is shown only when the theme is not high contrast.
        presentationArea.setVisibilityVisibleOrGone(!isHighContrast)

        helperView = view.findViewById(R.id.helper_view)

        val minusButton: View = view.findViewById(R.id.button_minus)
        val plusButton: View = view.findViewById(R.id.button_plus)
        payButton = view.findViewById(R.id.button_pay)
        val keypadView = view.findViewById<KeypadView>(R.id.keypad_view)
        // This local toolbar shadows the toolbar field. Both are looked up from the same view id,
        // so both refer to the same view.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)

        toolbar.setNavigationOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.Cancel)
        }
        // Every key press is forwarded to the view model unchanged, and the view model decides
        // what the key does to the entered value.
        keypadView.setKeypadMode(KeypadView.Mode.DOUBLE_ZERO)
        keypadView.setAction(KeypadView.Action.BACK)
        keypadView.keyPadPressListener = {
            viewModel.intent(TippingViewModel.ViewIntent.KeypadEvent(it))
        }
        payButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.PayButtonClicked)
        }
        // The listener is added before the state observer, so the selectTab calls made while
        // rendering reach it and update the tab descriptions.
        tabLayout.addOnTabSelectedListener(tabSelectedListener)
        minusButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.MinusButtonClicked)
        }
        plusButton.setOnClickListener {
            viewModel.intent(TippingViewModel.ViewIntent.PlusButtonClicked)
        }
        val tintColor =
            obtainColor(requireContext().theme, android.R.attr.textColorPrimary, 0)
        toolbar.navigationIcon?.setTint(tintColor)

        val tms = obtainResourceId(requireContext().theme, R.attr.tipping_total_amount_style)
        val cas = obtainResourceId(
            requireContext().theme,
            R.attr.tipping_edit_total_amount_currency_style
        )

        // The total-amount styling is applied only when both theme attributes resolve. Otherwise
        // the component keeps its layout styling.
        if (tms != null && cas != null) {
            applyTheme(
                totalAmountComponent = totalAmountComponent,
                isHighContrast = isHighContrast,
                totalAmountOttoComponentStyle = tms,
                totalAmountCurrencyOttoComponentStyle = cas
            )
        }

        val state = viewModel.state
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so the
        // render methods only run while the views they write to exist. States that are not one of
        // these four cases are ignored.
        state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingViewModel.State.EnteringCustomPercentOption -> onEnteringCustomOption(state)
                is TippingViewModel.State.NotValidCustomPercentOption -> onNotValidCustomPercentOption(state)
                is TippingViewModel.State.EnteringCustomAmountOption -> onEnteringCustomAmountOption(state)
                is TippingViewModel.State.NotValidCustomAmountOption -> onNotValidCustomAmountOption(state)
            }
        }
    }

    /**
     * Tab positions are fixed by the render methods: 0 is percentage and 1 is fixed amount. On
     * each switch the listener updates the tab's accessibility description and tells the view
     * model which mode is now active.
     */
    private val tabSelectedListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // A null tab gives a null position, which falls into the empty else branch.
            when (tab?.position) {
                0 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_percentage_selected)
                    viewModel.intent(TippingViewModel.ViewIntent.SwitchToPercent)
                }

                1 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_amount_selected)
                    viewModel.intent(TippingViewModel.ViewIntent.SwitchToAmount)
                }

                else -> {}
            }
        }

        // Puts back the neutral description of a tab when it is deselected, so only the selected
        // tab is announced as selected.
        override fun onTabUnselected(tab: TabLayout.Tab?) {
            when (tab?.position) {
                0 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_percentage_content_description)
                }

                1 -> {
                    tab.view.contentDescription =
                        getString(R.string.speech_in_app_tipping_amount_content_description)
                }

                else -> {}
            }
        }

        // Reselecting the current tab does nothing, so selectTab on the already active tab sends
        // no intent to the view model.
        override fun onTabReselected(tab: TabLayout.Tab?) {}
    }
}
