/*
 * Shows a card reader's tipping settings and passes the user's choices to a view model that is
 * shared with the hosting activity. The arguments bundle carries an optional market-data URI and a
 * flag that allows the refund-tip toggle. onViewCreated binds the views, reads those arguments and
 * then observes the view model's state. Each state sets which views are visible, and for Available
 * it also sets the switches and the style radio buttons. The switches and radio buttons send
 * ViewIntent values back through viewModel.intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.settings

import android.content.Intent
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.zalsavel.ui.components.selectcontrol.RadiobuttonComponent
import com.zalsavel.ui.components.selectcontrol.RadiobuttonGroupComponent
import com.zalsavel.ui.components.selectcontrol.SwitchComponent
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.settings.TippingSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.ui.TorlatroFragment

/**
 * Keeps no settings values itself: the switch and radio states are set from
 * TippingSettingsViewModel.State, and user changes go back as intents.
 */
internal class TippingSettingsFragment : TorlatroFragment() {

    companion object {

        const val TIPPING_SETTINGS_MARKET_DATA_URI =
            "TippingSettings.MarketData.Uri"

        const val TIPPING_SETTINGS_SHOW_REFUND_TIP =
            "TippingSettings.RefundTip.toggle"

        /**
         * A null showRefundTipToggle is stored as false. A null marketData is stored as given, and
         * later it keeps the read-more link hidden.
         */
        fun newInstance(
            marketData: String?,
            showRefundTipToggle: Boolean? = false
        ): Fragment =
            TippingSettingsFragment().apply {
                arguments = Bundle().apply {
                    putString(TIPPING_SETTINGS_MARKET_DATA_URI, marketData)
                    putBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP, showRefundTipToggle ?: false)
                }
            }
    }

    // Shared with the hosting activity
    private val viewModel: TippingSettingsViewModel by viewModels({ requireActivity() })


    /**
     * Copied from the arguments in onViewCreated. A non-null value makes read-more visible and is
     * the URI that read-more opens.
     */
    private var marketData: String? = null
    /**
     * The refund container shows only when this is true and the state also reports refund tipping
     * as available.
     */
    private var showRefundTipToggle = false

    private lateinit var toolbar: Toolbar

    private lateinit var progress: ProgressBar

    private lateinit var tippingSwitch: SwitchComponent
    private lateinit var refundTippingSwitch: SwitchComponent
    private lateinit var refundTippingContainer: Group
    private lateinit var tippingStylesGroup: RadiobuttonGroupComponent
    private lateinit var tippingStyleAmount: RadiobuttonComponent
    private lateinit var tippingStylePercentage: RadiobuttonComponent
    private var styleListenersAdded = false

    private lateinit var readMore: View
    private lateinit var title: View
    private lateinit var subtitle: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_tipping_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.tipping_settings_toolbar)
        toolbar.setTitle(R.string.touch_settings_tipping_activity_title)
        toolbar.setSubtitle(R.string.card_reader_datecs_V1)
        toolbar.setNavigationIcon(R.drawable.otto_icon_simpleandarrows_arrow_left_m)
        // BlendModeColorFilter needs API 29, so older devices use the PorterDuff overload.
        // mutate() gives this toolbar its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            toolbar.navigationIcon?.mutate()?.colorFilter = BlendModeColorFilter(
                requireContext().getColor(R.color.iconDefault),
                BlendMode.SRC_IN
            )
        } else {
            toolbar.navigationIcon?.mutate()?.setColorFilter(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.iconDefault
                ),
                PorterDuff.Mode.SRC_IN
            )
        }
        // Back navigation goes to the activity, so the activity's back handling decides what
        // closes.
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        // Arguments are read after the views are set up but before the observer is registered, so
        // the first state already sees these values. getBoolean returns false when the key is
        // missing.
        marketData = arguments?.getString(TIPPING_SETTINGS_MARKET_DATA_URI)
        showRefundTipToggle = arguments?.getBoolean(TIPPING_SETTINGS_SHOW_REFUND_TIP) ?: false
        progress = view.findViewById(R.id.tipping_progress)

        tippingSwitch = view.findViewById(R.id.tipping_switch)
        refundTippingSwitch = view.findViewById(R.id.refund_tipping_switch)
        refundTippingContainer = view.findViewById(R.id.refund_tipping_container)
        tippingStylesGroup = view.findViewById(R.id.tipping_styles_group)
        tippingStyleAmount = view.findViewById(R.id.tipping_style_amount)
        tippingStylePercentage = view.findViewById(R.id.tipping_style_percentage)
        styleListenersAdded = false

        readMore = view.findViewById(R.id.tipping_read_more)
        title = view.findViewById(R.id.enable_tipping_title)
        subtitle = view.findViewById(R.id.enable_tipping_subtitle)

        // Observing with viewLifecycleOwner ends delivery when the view is destroyed, so the
        // lateinit views are never touched after that.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is TippingSettingsViewModel.State.Available -> {
                    progress.isVisible = false
                    title.isVisible = true
                    subtitle.isVisible = true
                    tippingSwitch.isVisible = true
                    // For example, isRefundTippingAvailable = true with showRefundTipToggle =
                    // false keeps the refund container hidden.
                    refundTippingContainer.isVisible =
                        state.isRefundTippingAvailable && showRefundTipToggle
                    // Set to visible here, then maybeShowTippingStyles hides it again unless more
                    // than one style is available.
                    tippingStylesGroup.isVisible = true
                    readMore.isVisible = marketData != null

                    // Setting the switches from state here keeps them in step with the view model
                    // after every emission.
                    maybeShowTippingStyles(state)
                }
                // While loading, only the progress bar shows and all settings content is hidden.
                State.Loading -> {
                    progress.isVisible = true
                    title.isVisible = false
                    subtitle.isVisible = false
                    tippingSwitch.isVisible = false
                    refundTippingContainer.isVisible = false
                    tippingStylesGroup.isVisible = false
                    readMore.isVisible = false
                }
                // These states change nothing, so the views keep whatever visibility the previous
                // state gave them.
                State.NotAvailable -> {
                }
                State.NoConfiguration -> {
                }
            }
        }

        // The event records the current switch state before the browser intent starts.
        readMore.setOnClickListener {
            InternalDependencyHolder.getInstance()
                .analyticsReporter
                .report(
                    InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore(
                        tippingSwitch.isChecked,
                        ReaderModel.DatecsV2
                    )
                )
            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(marketData)
            ).apply {
                // NEW_TASK opens the link in a separate task from this activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(intent)
        }

        // Each check change sends exactly one intent: checked sends Enable and unchecked sends
        // Disable.
        tippingSwitch.addOnCheckChangeListener { _, isChecked ->
            viewModel.intent(
                if (isChecked) {
                    ViewIntent.EnableTipping
                } else {
                    ViewIntent.DisableTipping
                }
            )
        }

        refundTippingSwitch.addOnCheckChangeListener { _, isChecked ->
            viewModel.intent(
                if (isChecked) {
                    ViewIntent.EnableRefundTipping
                } else {
                    ViewIntent.DisableRefundTipping
                }
            )
        }
    }

    /**
     * Sets both switches from the state. It shows the style choice only when there is more than
     * one style, and then checks the radio button that matches activeStyle.
     */
    private fun maybeShowTippingStyles(state: State.Available) {
        tippingSwitch.isChecked = state.isTippingEnabled
        refundTippingSwitch.isChecked = state.isRefundTippingEnabled
        val styles = state.availableStyles
        val amount = styles.size
        // Example: availableStyles of size 1 gives amount = 1, so the group is hidden and nothing
        // below runs.
        tippingStylesGroup.isVisible = amount > 1
        if (amount > 1) {
            // The style buttons can be used only while tipping is enabled.
            tippingStyleAmount.isEnabled = state.isTippingEnabled
            tippingStyleAmount.setHintText(getString(R.string.tipping_settings_amounts_subtitle))
            // Only a button that becomes checked sends an intent, so the uncheck of the other
            // button sends nothing.
            if (!styleListenersAdded) {
                tippingStyleAmount.addOnCheckChangeListener { _, isChecked ->
                    if (isChecked) {
                        viewModel.intent(ViewIntent.SelectAmountStyle)
                    }
                }
            }
            tippingStylePercentage.isEnabled = state.isTippingEnabled
            tippingStylePercentage.setHintText(getString(R.string.tipping_settings_percentage_subtitle))
            if (!styleListenersAdded) {
                tippingStylePercentage.addOnCheckChangeListener { _, isChecked ->
                    if (isChecked) {
                        viewModel.intent(ViewIntent.SelectPercentageStyle)
                    }
                }
                styleListenersAdded = true
            }

            // Both Extra and Total map to the amount button, and Percent maps to the percentage
            // button.
            when (state.activeStyle) {
                is GratuityRequestType.Extra,
                is GratuityRequestType.Total -> tippingStyleAmount.isChecked = true
                is GratuityRequestType.Percent -> tippingStylePercentage.isChecked = true
                null -> Unit
            }
        }
    }
}
