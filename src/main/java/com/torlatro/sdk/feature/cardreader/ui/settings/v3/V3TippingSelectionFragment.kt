/*
 * Shows the tipping settings screen for one card reader model and turns the user's switch and
 * radio choices into intents for a view model shared with the host activity. onViewCreated binds
 * the views, sends a Start intent and observes the view model state. Each emitted state drives the
 * progress, error and content visibility, the tipping switch, the style radios and the navigation
 * rows that open the custom-amount or predefined-options screens through the parent fragment. A
 * separate one-shot observer pre-caches tipping images once a suitable style is first offered.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings.v3

import android.content.Context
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
import androidx.lifecycle.Observer
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.SelectControlComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.v3.V3TippingSelectionViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

internal class V3TippingSelectionFragment : Fragment() {
    private val viewModel by activityViewModels<V3TippingSelectionViewModel>()

    /**
     * Created in onAttach from the attaching context and nullable, so every use goes through ?.
     * and is skipped before attach.
     */
    private var settingsImageRepository: V3TippingSettingsImageRepository? = null

    // Views
    private lateinit var content: Group
    private lateinit var errorPlaceholder: ConstraintLayout
    private lateinit var acceptText: TextView
    private lateinit var accept: SwitchComponent
    private lateinit var progress: ProgressBar
    private lateinit var image: ImageView
    private lateinit var customTip: RadiobuttonComponent
    private lateinit var predefinedTip: RadiobuttonComponent
    private lateinit var customTipNavView: FrameLayout
    private lateinit var predefinedTipNavView: FrameLayout
    private lateinit var refundTippingSwitch: SwitchComponent

    override fun onAttach(context: Context) {
        super.onAttach(context)
        settingsImageRepository = V3TippingSettingsImageRepository.create(context)
    }

    /**
     * Falls back to false when the fragment has no arguments; getBoolean also returns false for a
     * missing key, so both paths give false unless newInstance stored true.
     */
    private val shouldShowRefundToggle: Boolean
        get() =
            arguments?.getBoolean(ARG_SHOW_REFUND_TOGGLE) ?: false

    /**
     * One listener is shared by all four select controls and picks the branch by comparing the
     * reporting component with the bound views. The lateinit views are only read when a callback
     * fires, which happens after onViewCreated has assigned them.
     */
    private val onCheckedChangeListener =
        SelectControlComponent.OnCheckedChangeListener { component, isChecked ->
            when (component) {
                accept -> {
                    viewModel.intent(
                        if (isChecked) {
                            V3TippingSelectionViewModel.ViewIntent.EnableTipping
                        } else {
                            V3TippingSelectionViewModel.ViewIntent.DisableTipping
                        },
                    )
                }

                // Only the checked side sends an intent. Unchecking a radio is a side effect of
                // checking the other one, so reacting to it would send a second, contradictory
                // intent.
                customTip -> {
                    if (isChecked) {
                        viewModel.intent(V3TippingSelectionViewModel.ViewIntent.SelectCustomTipAmount)
                    }
                }

                predefinedTip -> {
                    if (isChecked) {
                        viewModel.intent(V3TippingSelectionViewModel.ViewIntent.SelectPredefinedTipping)
                    }
                }

                refundTippingSwitch -> {
                    val intentToSend =
                        if (isChecked) {
                            V3TippingSelectionViewModel.ViewIntent.EnableRefundTipping
                        } else {
                            V3TippingSelectionViewModel.ViewIntent.DisableRefundTipping
                        }
                    viewModel.intent(intentToSend)
                }

                else -> Unit
            }
        }

    /**
     * Total and Extra both count as custom amounts and Percent counts as predefined options. These
     * two predicates decide which radio is enabled and which is checked in updateSwitches.
     */
    private fun isCustomAmountTipping(tippingType: GratuityRequestType) =
        tippingType is GratuityRequestType.Total || tippingType is GratuityRequestType.Extra

    private fun isPredefinedOptionsTipping(tippingType: GratuityRequestType) = tippingType is GratuityRequestType.Percent

    private fun openCustomTipSettings(state: V3TippingSelectionViewModel.State.TippingEnabled) {
        val parentFragment = this.parentFragment as? V3TippingSettingsFragment
        val isTippingEnabled = accept.isEnabled
        val tippingType = state.selectedStyle
        parentFragment?.replaceFragment(
            V3TippingCustomAmountFragment.newInstance(
                isTippingEnabled,
                tippingType.hexCode,
            ),
            V3TippingCustomAmountFragment.TAG,
        )
    }

    /**
     * The cast to Percent only holds because this is reached from the predefined row. That row is
     * clickable only while predefinedTip is checked, and updateSwitches checks it only when
     * selectedStyle is Percent. Any other route to this method would throw ClassCastException.
     */
    private fun openPredefinedOptionsSettings(state: V3TippingSelectionViewModel.State.TippingEnabled) {
        val parentFragment = this.parentFragment as? V3TippingSettingsFragment
        val tippingType = state.selectedStyle
        val predefinedOptions = (tippingType as GratuityRequestType.Percent).options
        val isTippingEnabled = accept.isEnabled
        parentFragment?.replaceFragment(
            V3TippingPredefinedOptionsFragment.newInstance(
                isTippingEnabled,
                predefinedOptions,
                state.currency,
                state.maxPercentage,
            ),
            V3TippingPredefinedOptionsFragment.TAG,
        )
    }

    /**
     * The reader model is fixed to DatecsV3 because this screen only serves that reader.
     */
    private fun reportSelectedStyleClicked(styleName: String) {
        InternalDependencyHolder.instance.analyticsReporter
            .report(
                InternalAnalyticsReporter.Event.ClickedSelectedStyle(
                    style = styleName,
                    readerModel = ReaderModel.DatecsV3,
                ),
            )
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        (parentFragment as? V3TippingSettingsFragment)?.apply {
            setToolbarTitle(
                titleResId = R.string.touch_settings_tipping_activity_title,
                subtitleResId = R.string.card_reader_datecs_V3,
            )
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
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)
        val tippingSelection = view.findViewById<Group>(R.id.tipping_selection)
        // The lookup is typed as nullable and every use goes through ?., so a layout without this
        // id simply leaves out the refund row.
        val refundTippingContainer = view.findViewById<Group?>(R.id.refund_tipping_container)

        // Start is sent on every view creation, including recreation after a configuration change.
        // The view model is scoped to the activity and outlives the view.
        viewModel.intent(V3TippingSelectionViewModel.ViewIntent.Start(shouldShowRefundToggle))
        // The four helpers run for every state, before the branch below adjusts the switches. So
        // updateTippingEnabledArg records the accept view's enabled flag as it was before this
        // state is applied.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            updateProgress(state)
            updateErrorPlaceholder(state)
            updateContent(state)
            updateTippingEnabledArg()
            when (state) {
                V3TippingSelectionViewModel.State.Loading -> {
                }

                V3TippingSelectionViewModel.State.TippingUnavailable -> {
                    accept.isSwitchEnabled = false
                }

                is V3TippingSelectionViewModel.State.TippingDisabled -> {
                    accept.setChecked(false)
                    tippingSelection.visibility = View.GONE
                    refundTippingContainer?.visibility = View.GONE
                }

                is V3TippingSelectionViewModel.State.TippingEnabled -> {
                    accept.setChecked(true)
                    tippingSelection.visibility = View.VISIBLE
                    // The refund row is shown only when the state reports refunds as available.
                    // The shouldShowRefundToggle argument reaches this point only through the
                    // Start intent.
                    refundTippingContainer?.visibility =
                        if (!state.isRefundAvailable) View.GONE else View.VISIBLE
                    // updateSwitches must run before updateNavigation, because updateNavigation
                    // reads the radios' isChecked values that updateSwitches just set.
                    updateSwitches(state)
                    updateNavigation(state)
                }

                else -> Unit
            }
        }

        accept.addOnCheckChangeListener(listener = onCheckedChangeListener)
        // Tapping the label toggles the switch, and the switch's change then goes through the
        // shared listener like a direct tap.
        acceptText.setOnClickListener {
            accept.toggle()
        }
        customTip.apply {
            addOnCheckChangeListener(listener = onCheckedChangeListener)
            setHintText(getString(R.string.v3_settings_tipping_style_custom_tip_subtitle))
        }
        predefinedTip.apply {
            addOnCheckChangeListener(listener = onCheckedChangeListener)
            setHintText(getString(R.string.v3_settings_tipping_style_predefined_subtitle))
        }
        refundTippingSwitch.apply {
            addOnCheckChangeListener(listener = onCheckedChangeListener)
        }

        cacheTippingImages()
    }

    /**
     * Cleared after the images have been cached once. Later view recreations then skip registering
     * another observer, even though onViewCreated calls cacheTippingImages each time.
     */
    private var cacheTippingImages = true

    private fun cacheTippingImages() {
        if (!cacheTippingImages) return
        val observer =
            object : Observer<V3TippingSelectionViewModel.State?> {
                // Ignores states until a TippingAvailable state lists a style whose hexCode is 0
                // or 1. It then caches images for the first such style and unregisters itself, so
                // the caching happens at most once per fragment.
                override fun onChanged(newState: V3TippingSelectionViewModel.State?) {
                    if (newState !is V3TippingSelectionViewModel.State.TippingAvailable) return
                    val tippingType =
                        newState.availableStyles.firstOrNull { it.hexCode == 0 || it.hexCode == 1 }
                            ?: return
                    settingsImageRepository?.cacheImages(tippingType)
                    viewModel.state.removeObserver(this)
                    cacheTippingImages = false
                }
            }
        // The observer is tied to viewLifecycleOwner. If the view is destroyed before a matching
        // state arrives, the flag stays true and the next onViewCreated registers a new observer.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    private fun updateContent(state: V3TippingSelectionViewModel.State) {
        // INVISIBLE rather than GONE keeps the content's space in the layout, so the error
        // placeholder and progress bar can overlay it without the layout jumping.
        content.visibility =
            if (state.isTippingAvailable) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }

    private fun updateErrorPlaceholder(state: V3TippingSelectionViewModel.State) {
        errorPlaceholder.visibility =
            if (state == V3TippingSelectionViewModel.State.TippingUnavailable) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }

    /**
     * The click listeners capture the state passed in. They are replaced on every TippingEnabled
     * emission, so a tap always opens the settings screen with the latest state. For example, if
     * the state has Percent selected, only the predefined row becomes visible and clickable, and
     * the custom row is hidden with its listeners cleared.
     */
    private fun updateNavigation(state: V3TippingSelectionViewModel.State.TippingEnabled) {
        if (customTip.isChecked) {
            customTipNavView.visibility = View.VISIBLE
            customTipNavView.setOnClickListener {
                reportSelectedStyleClicked(styleName = "Custom")
                openCustomTipSettings(state)
            }
        } else {
            customTipNavView.visibility = View.GONE
            customTipNavView.setOnClickListener(null)
            customTip.setOnClickListener(null)
        }

        if (predefinedTip.isChecked) {
            predefinedTipNavView.visibility = View.VISIBLE
            predefinedTipNavView.setOnClickListener {
                reportSelectedStyleClicked(styleName = "Predefined")
                openPredefinedOptionsSettings(state)
            }
        } else {
            predefinedTipNavView.visibility = View.GONE
            predefinedTipNavView.setOnClickListener(null)
            predefinedTip.setOnClickListener(null)
        }
    }

    private fun updateProgress(state: V3TippingSelectionViewModel.State) {
        progress.visibility =
            if (state == V3TippingSelectionViewModel.State.Loading) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
    }

    /**
     * Enabling comes from the whole list of available styles, checking from the selected style
     * alone. For example, if availableStyles is [Total, Percent] and selectedStyle is Total, both
     * radios are enabled and only customTip is checked.
     */
    private fun updateSwitches(state: V3TippingSelectionViewModel.State.TippingEnabled) {
        customTip.isEnabled = state.availableStyles.any { isCustomAmountTipping(it) }
        customTip.setChecked(isCustomAmountTipping(state.selectedStyle))
        predefinedTip.isEnabled = state.availableStyles.any { isPredefinedOptionsTipping(it) }
        predefinedTip.setChecked(isPredefinedOptionsTipping(state.selectedStyle))
        refundTippingSwitch.setChecked(state.isRefundEnabled)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.fragment_v3_tipping_selection, container, false)

    /**
     * Writes into the same arguments bundle that newInstance created. The value is therefore kept
     * with the fragment's arguments across recreation; nothing in this class reads it back.
     */
    private fun updateTippingEnabledArg() {
        arguments?.putBoolean(ARG_TIPPING_ENABLED, accept.isEnabled)
    }

    companion object {
        private const val ARG_SHOW_REFUND_TOGGLE = "V3TippingSettings.RefundTip.toggle"
        private const val ARG_TIPPING_ENABLED = "TippingSettings.TippingEnabled.Key"
        /**
         * Only the refund-toggle flag is supplied here. ARG_TIPPING_ENABLED is added to the same
         * bundle later, once states start arriving.
         */
        fun newInstance(shouldShowRefundToggle: Boolean): V3TippingSelectionFragment {
            val fragment = V3TippingSelectionFragment()
            fragment.arguments =
                bundleOf(ARG_SHOW_REFUND_TOGGLE to shouldShowRefundToggle)
            return fragment
        }
    }
}
