/*
 * Shows a card-reader tipping settings screen where the user turns tipping on or off and chooses
 * between a custom-amount style and a predefined-percentage style. One state LiveData from an
 * activity-scoped view model drives the screen. On every emission the fragment resets the
 * progress, error and content visibility and writes the accept switch's enabled flag into its
 * arguments. It then sets the switches and row navigation for that particular state. User toggles
 * go through one shared listener that only sends intents to the view model, so the switches show
 * what the state stream reports back. Tapping the row of the selected style asks the parent
 * settings fragment to swap in that style's detail screen.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TerminalTippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

class TerminalTippingSelectionFragment : Fragment() {

    /**
     * Falls back to DatecsTouchV1 when arguments are missing or hold something other than a
     * ReaderModel. The lazy delegate defers the read until the view model factory first needs it.
     */
    private val readerModel: ReaderModel by lazy {
        arguments?.getSerializable(READER_MODEL_KEY) as? ReaderModel ?: ReaderModel.DatecsTouchV1
    }

    /**
     * The view model is scoped to the host activity, so its state outlives this fragment while a
     * detail screen replaces it. The factory, and with it readerModel, is used only when the
     * activity has no instance yet.
     */
    private val viewModel: TerminalTippingSelectionViewModel by activityViewModels {
        TerminalTippingSelectionViewModel.factory(readerModel)
    }

    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var acceptText: TextView
    private lateinit var accept: SwitchComponent
    private lateinit var content: Group
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView
    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_terminal_tipping_selection, container, false)

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (parentFragment as? TerminalTippingSettingsFragment)?.run {
            setTitle(R.string.touch_settings_tipping_activity_title)
            resetAccessibilityFocus()
        }

        content = view.findViewById(R.id.tipping_content)
        errorPlaceholder = view.findViewById(R.id.tipping_settings_error_ph)
        acceptText = view.findViewById(R.id.tipping_accept_text)
        accept = view.findViewById(R.id.tipping_accept)
        progress = view.findViewById(R.id.tipping_progress)
        image = view.findViewById(R.id.tipping_image)
        customTip = view.findViewById(R.id.tipping_custom_tip_switch)
        predefinedTip = view.findViewById(R.id.tipping_pre_defined_tip_switch)
        customTipNavView = view.findViewById(R.id.tipping_custom_tip_nav_container)
        predefinedTipNavView = view.findViewById(R.id.tipping_pre_defined_tip_nav_container)
        val tippingSelection: Group = view.findViewById(R.id.tipping_selection)
        // The observer is bound to viewLifecycleOwner, so it stops when the view is destroyed. The
        // shared visibility updates run before the per-state branch, so each state starts from the
        // same baseline.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateProgress(state)
            updateErrorPlaceholder(state)
            updateContent(state)
            updateTippingEnabledArg()

            when (state) {
                TerminalTippingSelectionViewModel.State.Loading -> {
                    // Do nothing
                }

                TerminalTippingSelectionViewModel.State.TippingUnavailable -> {
                    // Only the switch is disabled here. Its checked state and the style group keep
                    // whatever the previous state set.
                    accept.setSwitchEnabled(false)
                }

                is TerminalTippingSelectionViewModel.State.TippingDisabled -> {
                    accept.isChecked = false
                    // GONE collapses the style group's space. The radio values are not touched and
                    // keep their last settings.
                    tippingSelection.visibility = View.GONE
                }

                is TerminalTippingSelectionViewModel.State.TippingEnabled -> {
                    accept.isChecked = true
                    tippingSelection.visibility = View.VISIBLE
                    // This must run before updateNavigation, which decides its click listeners
                    // from the isChecked values that updateSwitches has just written.
                    updateSwitches(state)
                    updateNavigation(state)
                }
            }
        }

        // All three controls share one listener, which tells them apart by identity.
        accept.addOnCheckChangeListener(onCheckedChangeListener)
        // Tapping the label toggles the switch, which fires the same listener as a direct tap.
        acceptText.setOnClickListener { accept.toggle() }

        customTip.addOnCheckChangeListener(onCheckedChangeListener)
        customTip.setHintText(getString(R.string.in_app_tipping_custom_tip_amount_description))

        predefinedTip.addOnCheckChangeListener(onCheckedChangeListener)
        predefinedTip.setHintText(getString(R.string.in_app_tipping_predefined_tip_description))
    }

    /**
     * As a property, this listener is created when the fragment is constructed, before
     * onViewCreated uses it. The view fields are compared only when a callback arrives, after they
     * are assigned. For the two radios, only a change to checked sends an intent, and unchecked
     * events are dropped.
     */
    private val onCheckedChangeListener = SelectControlComponent.OnCheckedChangeListener { radioComponent, checked ->
        radioComponent.run {
            when {
                this == accept -> {
                    if (checked) {
                        viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.EnableTipping)
                    } else {
                        viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.DisableTipping)
                    }
                }
                this == customTip -> {
                    if (checked) {
                        viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.SelectCustomTipAmount)
                    }
                }
                this == predefinedTip -> {
                    if (checked) {
                        viewModel.intent(TerminalTippingSelectionViewModel.ViewIntent.SelectPredefinedTipping)
                    }
                }
                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Looks at the first style that is not Percent. For [Percent, Extra, Total] this is Extra,
     * which gives the extra image. For [Percent] there is no match, and the result falls to the
     * total image, as it does for Total.
     */
    private fun getCustomAmountImage(availableStyles: List<GratuityRequestType>): Int {
        return when (availableStyles.firstOrNull { it !is GratuityRequestType.Percent }) {
            is GratuityRequestType.Extra -> R.drawable.activation_touch_in_app_tipping_extra
            else -> R.drawable.activation_touch_in_app_tipping_total
        }
    }

    /**
     * Total and Extra both count as custom-amount tipping, so either one enables and checks the
     * custom radio.
     */
    private fun isCustomAmountTipping(type: GratuityRequestType): Boolean =
        type is GratuityRequestType.Total || type is GratuityRequestType.Extra

    private fun isPredefinedOptionsTipping(type: GratuityRequestType): Boolean = type is GratuityRequestType.Percent

    private fun reportSelectedStyleClicked(style: String) {
        InternalDependencyHolder.instance.analyticsReporter.report(
            InternalAnalyticsReporter.Event.ClickedSelectedStyle(style, viewModel.readerModel)
        )
    }

    private fun updateContent(state: TerminalTippingSelectionViewModel.State) {
        // INVISIBLE keeps the layout space, so the screen does not jump between loading, error and
        // content.
        content.visibility = if (state.isTippingAvailable) View.VISIBLE else View.INVISIBLE
    }

    private fun updateErrorPlaceholder(state: TerminalTippingSelectionViewModel.State) {
        errorPlaceholder.visibility = if (state == TerminalTippingSelectionViewModel.State.TippingUnavailable) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun updateNavigation(state: TerminalTippingSelectionViewModel.State.TippingEnabled) {
        // Listeners are set again on every enabled state. An unchecked row gets a null listener,
        // so tapping it does nothing.
        if (customTip.isChecked) {
            customTipNavView.setOnClickListener {
                // The analytics event is sent before the parent swaps the fragment.
                reportSelectedStyleClicked("Custom")
                (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                    TerminalTippingCustomAmountFragment.newInstance(
                        accept.isEnabled,
                        getCustomAmountImage(state.availableStyles),
                    ),
                    TerminalTippingCustomAmountFragment.TAG,
                )
            }
        } else {
            customTipNavView.setOnClickListener(null)
        }

        if (predefinedTip.isChecked) {
            // When the selected style is not Percent, an empty options list is passed. The
            // currency, maximum percentage and reader model come from the current state and the
            // view model.
            predefinedTipNavView.setOnClickListener {
                reportSelectedStyleClicked("Predefined")
                (parentFragment as? TerminalTippingSettingsFragment)?.replaceFragment(
                    TerminalTippingPredefinedOptionsFragment.newInstance(
                        accept.isEnabled,
                        (state.selectedStyle as? GratuityRequestType.Percent)?.options ?: emptyList(),
                        state.currency,
                        state.maxPercentage,
                        viewModel.readerModel,
                    ),
                    TerminalTippingPredefinedOptionsFragment.TAG,
                )
            }
        } else {
            predefinedTipNavView.setOnClickListener(null)
        }
    }

    private fun updateProgress(state: TerminalTippingSelectionViewModel.State) {
        progress.visibility = if (state == TerminalTippingSelectionViewModel.State.Loading) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }

    private fun updateSwitches(state: TerminalTippingSelectionViewModel.State.TippingEnabled) {
        // A radio is enabled when any available style fits its kind, but checked only when the
        // selected style does. For example, with styles [Percent] and Percent selected, the custom
        // radio is disabled and unchecked, while the predefined radio is enabled and checked.
        customTip.isEnabled = state.availableStyles.any { isCustomAmountTipping(it) }
        customTip.isChecked = isCustomAmountTipping(state.selectedStyle)

        predefinedTip.isEnabled = state.availableStyles.any { isPredefinedOptionsTipping(it) }
        predefinedTip.isChecked = isPredefinedOptionsTipping(state.selectedStyle)
    }

    private fun updateTippingEnabledArg() {
        // Stores whether the accept switch is usable, not whether it is checked. This value is
        // false after a TippingUnavailable state. Nothing is written when the fragment has no
        // arguments.
        arguments?.putBoolean("TippingSettings.TippingEnabled.Key", accept.isEnabled)
    }

    companion object {
        private const val READER_MODEL_KEY = "TerminalTippingSelectionFragment.ReaderModel.Key"

        /**
         * The reader model is stored under READER_MODEL_KEY, and readerModel reads it back with
         * getSerializable.
         */
        fun newInstance(readerModel: ReaderModel): TerminalTippingSelectionFragment {
            return TerminalTippingSelectionFragment().apply {
                arguments = bundleOf(READER_MODEL_KEY to readerModel)
            }
        }
    }
}
