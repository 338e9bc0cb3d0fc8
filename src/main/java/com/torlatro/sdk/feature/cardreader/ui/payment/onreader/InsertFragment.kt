/*
 * Shows the on-reader "insert card" payment screen. It inflates the layout, binds its views and
 * starts a repeating card animation. It also shows either the high-contrast or the normal view
 * group, based on the theme. The payment view model drives the screen through onPresentCard and
 * onCardPresented, which fill in the amount, gratuity, installments, battery icon and status text.
 * When the accessibility mode changes after the first state, onPresentCard replaces this fragment
 * with a new instance. Accessibility mode selection is a round trip: the button sends a view
 * intent, the view model answers with onSelectAccessibilityMode, and the bottom sheet's choice or
 * dismissal goes back as another intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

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
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Acts as the bottom sheet's listener, so the sheet's callbacks come back here and are forwarded
 * to the view model.
 */
class InsertFragment : OnReaderPaymentFragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {

    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var root: ViewGroup
    private lateinit var installmentsOptionView: TextView
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var animationView: ImageView
    /**
     * Stays null when the theme does not resolve contrast_drawable_insert_card, so the start and
     * stop calls are skipped.
     */
    private var insertAnimation: Animatable? = null
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View

    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout

    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier

    /**
     * Null until the first onPresentCard, so the first state never counts as a mode change.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits until a card state calls startPostponedEnterTransition, or at
        // most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.payment_fragment_onreader_insert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById<ViewGroup>(R.id.payment_insert_root_view)
        viewAmount = view.findViewById<OttoTotalAmountComponent>(R.id.payment_insert_amount)
        gratuitySubtotal = view.findViewById<TextView>(R.id.payment_insert_gratuity_subtotal)
        gratuityTip = view.findViewById<TextView>(R.id.payment_insert_gratuity_tip)
        installmentsOptionView = view.findViewById<TextView>(R.id.payment_insert_installment_option)
        lowBatteryIcon = view.findViewById<ImageView>(R.id.payment_insert_reader_battery_status)
        statusText = view.findViewById<TextView>(R.id.payment_insert_type_status)
        animationView = view.findViewById<ImageView>(R.id.payment_insert_animation)
        cancelButton = view.findViewById<View>(R.id.payment_insert_back_button)
        accessibilityButton = view.findViewById<View>(R.id.payment_insert_accab_btn)
        termsFooter = view.findViewById<TextView>(R.id.payment_terms)
        methodsIconHeader = view.findViewById<ConstraintLayout>(R.id.payment_insert_methods_header)
        methodsIconFooter = view.findViewById<ConstraintLayout>(R.id.payment_insert_methods_footer)
        footerBarrier = view.findViewById<Barrier>(R.id.payment_insert_footer_barrier)

        // obtainResourceId gives null when the theme attribute is missing, and then no animation
        // is created.
        obtainResourceId(requireContext().theme, R.attr.contrast_drawable_insert_card)?.let {
            insertAnimation = RepeatableAnimatedVectorDrawable(animationView, it)
        }

        insertAnimation?.start()
        // Read from the theme once per view creation, so a mode change needs a new fragment to
        // switch layouts.
        val isHighContrast = requireContext().theme.isHighContrast()
        obtainResourceId(requireContext().theme, R.attr.payment_total_amount_style)?.let {
            viewAmount.applyTheme(isHighContrast, it)
        }

        // Each visibility group has its own back button, and both buttons run the same back
        // action.
        cancelButton.setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_back_button_contrast)
            .setOnClickListener { activity?.onBackPressed() }
        // Exactly one of the two groups is visible: contrast when isHighContrast is true,
        // non-contrast otherwise.
        view.findViewById<View>(R.id.payment_insert_contrast_group).isVisible =
            isHighContrast
        view.findViewById<View>(R.id.payment_insert_non_contrast_group).isVisible =
            !isHighContrast

        accessibilityButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }
        // Posted to the view's queue so the delegate is built after onViewCreated returns, which
        // widens the touch areas of the cancel and accessibility buttons.
        root.post {
            root.touchDelegate = TouchDelegateComposite(
                root,
                accessibleTouchDelegate(cancelButton),
                accessibleTouchDelegate(accessibilityButton)
            )
        }

        // -1f is a sentinel for "no value". In that case the guideline keeps the percent set in
        // the layout.
        val guideline = getGuideLineStartPercentOrDefault(-1f)

        if (guideline == -1f) {
            return
        }
        view
            .findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
            .setGuidelinePercent(guideline)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, so the repeating animation does not outlive its ImageView.
        insertAnimation?.stop()
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        val newAccessibilityMode = state.info.accessibilityMode
        val isHighContrast = state.info.accessibilityMode.isHighContrast()

        val currentMode = currentAccessibilityMode
        // With no previous mode the else branch always runs. A later, different mode swaps in a
        // fresh InsertFragment in the same container, and the transaction is committed at once,
        // even after state is saved.
        if (currentMode != null && newAccessibilityMode != currentMode) {
            // The layout depends on the accessibility mode, so a fresh fragment is shown
            parentFragmentManager.beginTransaction()
                .replace(id, InsertFragment())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // Hidden in high contrast even when the reader supports accessibility modes.
            accessibilityButton.isVisible =
                state.hasAccessibilitySupport && !isHighContrast

            startPostponedEnterTransition()
        }
        // Updated in both branches, so the next state is compared with the mode just received.
        currentAccessibilityMode = newAccessibilityMode
        // Runs in both branches, after the mode has been recorded.
        adjustTermsAndPaymentMethods(state.info.currency, isHighContrast)
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        showPresentCard(state.info, state.cardReaderInfo)
        startPostponedEnterTransition()
    }

    /**
     * Changes the layout only for a GratuityInfo.Value with an amount above zero. It clones root's
     * constraints, drops the top anchors of both buttons, and pins their bottoms to the barrier's
     * top with a grid_3x margin. Root must be a ConstraintLayout or the cast throws. Nothing here
     * restores the old constraints.
     */
    private fun adjustButtons(
        root: View,
        cancel: View,
        accb: View,
        barrier: Barrier,
        info: TransactionInfo,
    ) {
        (info.gratuity as? GratuityInfo.Value)?.let {
            if (it.amount > 0) {
                val set: ConstraintSet = ConstraintSet()
                val layout: ConstraintLayout = root as ConstraintLayout
                set.clone(layout)
                set.clear(cancel.id, ConstraintSet.TOP)
                set.clear(accb.id, ConstraintSet.TOP)
                val marLeft = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
                set.connect(
                    cancel.id,
                    ConstraintSet.BOTTOM,
                    barrier.id,
                    ConstraintSet.TOP,
                    marLeft
                )
                set.connect(
                    accb.id,
                    ConstraintSet.BOTTOM,
                    barrier.id,
                    ConstraintSet.TOP,
                    marLeft
                )
                set.applyTo(layout)
            }
        }
    }

    private fun adjustTermsAndPaymentMethods(
        currency: Currency,
        isHighContrast: Boolean,
    ) {
        // Currency code "USD" shows the terms footer with the privacy URL and puts the
        // payment-method icons in the header. Other currencies put the icons in the footer and
        // leave the terms footer at its layout default. In high contrast both icon rows are
        // hidden.
        if (currency.currencyCode == "USD") {
            termsFooter.isVisible = true
            termsFooter.text =
                getString(R.string.payment_reader_footer_terms, getString(R.string.url_privacy_terms_us))
            methodsIconHeader.isVisible = !isHighContrast
            methodsIconFooter.isVisible = false
        } else {
            methodsIconHeader.isVisible = false
            methodsIconFooter.isVisible = !isHighContrast
        }
    }

    private fun showPresentCard(
        info: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo,
    ) {
        // Only PresentChip and ScaChallenge update the views. Any other entry status leaves the
        // screen as it was.
        when (info.cardEntryStatus) {
            CardEntryStatus.PresentChip,
            CardEntryStatus.ScaChallenge,
            -> {
                lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
                gratuitySubtotal.setGratuity(
                    gratuityTip,
                    info
                )
                installmentsOptionView.setInstallments(info, ::formatInstallments)
                statusText.setCardRequestMessage(cardReaderInfo, info)
                adjustButtons(
                    root,
                    cancelButton,
                    accessibilityButton,
                    footerBarrier,
                    info
                )

                // Built on every call from the transaction currency and the device default locale,
                // so the amount follows the current locale.
                val formatter = CurrencyFormatter.Builder()
                    .currency(info.currency)
                    .locale(Locale.getDefault())
                    .build()
                // Renders info.amount() into the total component in its own amount format.
                viewAmount.setOttoAmount(formatter.formatAsOttoAmount(info.amount()))
            }

            else -> Unit
        }
    }

    /**
     * The sheet lists only the modes the state reports as supported. Registering this fragment as
     * the listener routes the sheet's result back through the two callbacks below.
     */
    override fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {
        parentFragmentManager.let {
            val sheet = AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
            sheet.setListener(this)
            sheet.show(it, AccessibilityBottomSheet.TAG)
        }
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        // Passes the chosen mode to the view model. A following onPresentCard with the new mode
        // then rebuilds the fragment.
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    override fun onDismiss() {
        // Tells the view model the sheet has closed, so it can leave the mode-selection state.
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }

    /**
     * The companion is itself a () -> PaymentFragment, so InsertFragment can be passed wherever a
     * fragment factory is expected. Each call returns a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = InsertFragment()
    }
}
