/*
 * Shows the card-presentation screen of an on-reader payment: the formatted total, optional
 * gratuity and installment lines, reader battery and status text, and a looping contactless pulse
 * animation. onViewCreated binds the views, starts the animation and turns cancel and
 * accessibility clicks into view-model intents. The inherited state callbacks onPresentCard and
 * onSelectAccessibilityMode then fill in the data or open the accessibility sheet. The last
 * accessibility mode seen is kept, so a later change swaps in a fresh fragment instead of
 * restyling this one. The enter transition stays postponed until the first present-card state
 * arrives or one second passes.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateComposite
import com.torlatro.sdk.feature.cardreader.ui.util.accessibleTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Implements the bottom-sheet listener so that the accessibility dialog's selection and dismissal
 * reach the view model as intents.
 */
internal class PresentCardFragment : OnReaderPaymentFragment(),
    AccessibilityBottomSheet.AccessibilityBottomSheetListener {

    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var animationView: ImageView
    private lateinit var accessibilityButton: View
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier

    /**
     * Built and started in onViewCreated and stopped in onDestroy.
     */
    private var pulseAnimation: Animatable? = null
    /**
     * Null until the first PresentCard state. After that it holds the mode that state carried, and
     * any different mode makes onPresentCard replace this fragment.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    private lateinit var cancelButton: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until onPresentCard calls startPostponedEnterTransition. The
        // one-second timeout starts it anyway if no state arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.payment_fragment_onreader_present_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_pulse_root_view)
        viewAmount = view.findViewById(R.id.payment_pulse_amount)
        gratuitySubtotal = view.findViewById(R.id.payment_pulse_gratuity_subtotal)
        gratuityTip = view.findViewById(R.id.payment_pulse_gratuity_tip)
        installmentsOptionView = view.findViewById(R.id.payment_pulse_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_pulse_reader_battery_status)
        statusText = view.findViewById(R.id.payment_pulse_type_status)
        animationView = view.findViewById(R.id.payment_pulse_animation)

        cancelButton = view.findViewById(R.id.payment_pulse_back_button)
        accessibilityButton = view.findViewById(R.id.payment_pulse_accab_btn)

        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_pulse_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_pulse_methods_footer)
        footerBarrier = view.findViewById(R.id.payment_pulse_footer_barrier)

        pulseAnimation =
            RepeatableAnimatedVectorDrawable(
                animationView,
                R.drawable.payment_onreader_contactless_pulse_animation
            )

        // The tint comes from a theme attribute with 0 as fallback and is applied with SRC_ATOP,
        // so the pulse shape takes the tint colour. This is skipped when the fragment has no
        // context.
        context?.theme?.let {
            animationView.setColorFilter(
                it.obtainColor(R.attr.contrast_drawable_tint, 0),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        pulseAnimation?.start()

        // High contrast is read from the theme once here. It drives both the amount style and
        // which of the two button groups is visible.
        val isHighContrast = requireContext().theme.isHighContrast()
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)?.let {
            viewAmount.applyTheme(isHighContrast, it)
        }

        // The regular and the high-contrast back buttons send the same Cancel intent, because only
        // one of their groups is visible at a time.
        cancelButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        view.findViewById<View>(R.id.payment_pulse_back_button_contrast)
            .setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.Cancel) }
        accessibilityButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }
        // Touch delegates need the laid-out bounds of the buttons
        root.post {
            root.touchDelegate =
                TouchDelegateComposite(
                    root,
                    cancelButton.accessibleTouchDelegate(),
                    accessibilityButton.accessibleTouchDelegate()
                )
        }

        // Exactly one of the two groups is shown, chosen by the theme's high-contrast flag.
        view.findViewById<View>(R.id.payment_pulse_contrast_group).isVisible = isHighContrast
        view.findViewById<View>(R.id.payment_pulse_non_contrast_group).isVisible = !isHighContrast

        // -1 marks that no percent is configured. In that case the guideline keeps its layout
        // value and nothing after this line runs.
        val guideLinePercent = getGuideLineStartPercentOrDefault(-1f)
        if (guideLinePercent == -1f) return
        view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
            .apply { setGuidelinePercent(guideLinePercent) }
    }

    override fun onDestroy() {
        super.onDestroy()
        pulseAnimation?.stop()
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        val accessibilityMode = state.info.accessibilityMode
        val isHighContrast = state.info.accessibilityMode.isHighContrast()

        // The first state always takes the else branch because currentAccessibilityMode is still
        // null. On a later mode change, the fragment in this container id is replaced by a new
        // instance from Factory, which re-reads the theme; commitNowAllowingStateLoss runs the
        // replacement synchronously even after state has been saved.
        if (currentAccessibilityMode != null && accessibilityMode != currentAccessibilityMode) {
            parentFragmentManager.beginTransaction()
                .replace(id, Factory())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // The button needs reader support and a non-high-contrast mode; for example, support
            // true with high contrast gives a hidden button.
            accessibilityButton.isVisible = state.hasAccessibilitySupport && !isHighContrast
            startPostponedEnterTransition()
        }

        // The mode is recorded after the comparison, so the next state is checked against this
        // one. Footer and icon adjustment runs on both branches.
        currentAccessibilityMode = accessibilityMode
        adjustTermsAndPaymentMethods(
            currency = state.info.currency,
            isHighContrast = isHighContrast
        )
    }

    /**
     * ScaChallenge and PresentChip leave the previously drawn views untouched. Every other entry
     * status redraws battery, gratuity, installments, status text, button constraints and amount.
     */
    private fun showPresentCard(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        when {
            info.cardEntryStatus == CardEntryStatus.ScaChallenge -> Unit

            info.cardEntryStatus == CardEntryStatus.PresentChip -> Unit

            else -> {
                lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
                gratuitySubtotal.setGratuity(gratuityTip, info)
                installmentsOptionView.setInstallments(
                    info,
                    this::formatInstallments
                )
                statusText.setCardRequestMessage(cardReaderInfo, info)
                adjustButtons(root, cancelButton, accessibilityButton, footerBarrier, info)

                // The formatter pairs the transaction currency with the device's default locale,
                // so the same amount can render differently from one device locale to another.
                viewAmount.setOttoAmount(
                    CurrencyFormatter.Builder().currency(info.currency).locale(Locale.getDefault()).build()
                        .formatAsOttoAmount(amount(info))
                )
            }
        }
    }

    /**
     * The buttons are re-anchored only for a GratuityInfo.Value above zero: their top constraints
     * are cleared and their bottoms tied to the footer barrier with a grid_3x margin. A gratuity
     * of 0, or any non-Value gratuity, leaves the inflated layout as it is.
     */
    private fun adjustButtons(
        root: View,
        cancel: View,
        accb: View,
        barrier: Barrier,
        info: TransactionInfo
    ) = when (val gratuity = info.gratuity) {
        is GratuityInfo.Value -> if (gratuity.amount > 0) ConstraintSet().apply {
            // This cast enables clone and applyTo and throws ClassCastException if root is not a
            // ConstraintLayout.
            root as ConstraintLayout
            clone(root)
            clear(cancel.id, ConstraintSet.TOP)
            clear(accb.id, ConstraintSet.TOP)
            val grid3x = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
            connect(cancel.id, ConstraintSet.BOTTOM, barrier.id, ConstraintSet.TOP, grid3x)
            connect(accb.id, ConstraintSet.BOTTOM, barrier.id, ConstraintSet.TOP, grid3x)
        }.applyTo(root as ConstraintLayout) else Unit

        else -> Unit
    }

    /**
     * The selection is only forwarded. The next PresentCard state carries the resulting mode, and
     * onPresentCard reacts to it there.
     */
    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) =
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))

    override fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {
        val dialog = AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
        // The listener is assigned right after creation, so picks and dismissal come back to this
        // fragment.
        dialog.listener = this
        dialog.show(parentFragmentManager, AccessibilityBottomSheet.TAG)
    }

    /**
     * Dismissal tells the view model to leave the mode-selection state.
     */
    override fun onDismiss() = viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes)

    /**
     * For USD, the terms footer with the privacy link is shown and payment-method icons move to
     * the header. For other currencies, icons go to the footer and termsFooter visibility is left
     * unchanged. In high contrast both icon rows are hidden.
     */
    private fun adjustTermsAndPaymentMethods(currency: Currency, isHighContrast: Boolean) {
        if (currency.currencyCode == "USD") {
            termsFooter.isVisible = true
            termsFooter.text = getString(
                R.string.payment_reader_footer_terms,
                getString(R.string.url_privacy_terms_us)
            )
            methodsIconHeader.isVisible = !isHighContrast
            methodsIconFooter.isVisible = false
        } else {
            methodsIconHeader.isVisible = false
            methodsIconFooter.isVisible = !isHighContrast
        }
    }

    /**
     * The companion is itself a function object, so calling Factory() builds a new instance;
     * onPresentCard uses this to recreate the fragment.
     */
    companion object Factory : () -> PaymentFragment {

        override operator fun invoke(): PaymentFragment = PresentCardFragment()
    }
}
