/*
 * Shows the on-reader authorizing screen for a payment. It binds its views after the layout is
 * inflated, then fills them from payment view-model states. Both state callbacks share
 * showAuthorizing to render the battery icon, the installments and the formatted amount. Each then
 * sets a status message and resumes the enter transition that onCreate postponed for up to one
 * second. onViewCreated must run before either callback, because the lateinit view fields are
 * assigned only there.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.view.ContrastSpinnerView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class AuthorizingFragment : OnReaderPaymentFragment() {
    /**
     * The companion lets the class itself be passed as a () -> PaymentFragment builder, and each
     * call returns a new instance.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = AuthorizingFragment()
    }

    /**
     * The root view is cast to ConstraintLayout in adjustTotalAmountViewInHighContrastMode, so the
     * layout's root must be one.
     */
    private lateinit var root: ViewGroup
    private lateinit var spinnerView: ContrastSpinnerView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout

    /**
     * Only a USD currency changes anything. It shows the terms footer with the US privacy link and
     * shows the method icons in the header instead of the footer. Any other currency leaves the
     * layout's defaults as they are.
     */
    private fun adjustTermsAndPaymentMethods(currency: Currency) {
        if (currency.currencyCode == "USD") {
            termsFooter.visibility = View.VISIBLE
            termsFooter.text = getString(R.string.payment_reader_footer_terms, getString(R.string.url_privacy_terms_us))
            methodsIconHeader.visibility = View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        }
    }

    /**
     * Clones the root's current constraints, changes only the amount view's top margin to the
     * grid_3p5x size in pixels, and applies the set back to the root. The layout params saved
     * before the change are then assigned to the view again.
     */
    private fun adjustTotalAmountViewInHighContrastMode() {
        val layoutParams = viewAmount.layoutParams as ConstraintLayout.LayoutParams
        val constraintSet = ConstraintSet()
        constraintSet.clone(root as ConstraintLayout)

        val marginsHC = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3p5x)

        constraintSet.setMargin(viewAmount.id, ConstraintSet.TOP, marginsHC)
        constraintSet.applyTo(root as ConstraintLayout)
        viewAmount.layoutParams = layoutParams
    }

    private fun showAuthorizing(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
        installmentsOptionView.setInstallments(info, ::formatInstallments)
        // The formatter uses the transaction's currency together with the device's default locale.
        viewAmount.setOttoAmount(CurrencyFormatter.Builder().currency(info.currency).locale(Locale.getDefault()).build()
            .formatAsOttoAmount(info.amount()))
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        showAuthorizing(state.info, state.cardReaderInfo)
        statusText.setText(R.string.processing_payment)

        // Starting the transition here, once the content is filled, means the screen does not wait
        // for the full one-second timeout.
        startPostponedEnterTransition()
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        showAuthorizing(state.info, state.cardReaderInfo)

        // A contactless read shows the reader module's card-read text, and every other entry mode
        // shows the processing message.
        when (state.cardEntryMode) {
            CardEntryMode.Contactless -> statusText.setText(com.torlatro.sdk.feature.cardreader.readers.core.R.string.reader_display_card_read)
            else -> statusText.setText(R.string.processing_payment)
        }

        startPostponedEnterTransition()

        // Only this callback adjusts the terms footer and method icons; onAuthorizing leaves them
        // as they are.
        adjustTermsAndPaymentMethods(state.info.currency)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the enter transition until a state callback calls startPostponedEnterTransition,
        // or until one second has passed.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_onreader_authorizing, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_authorizing_root_view)
        spinnerView = view.findViewById(R.id.payment_authorizing_animation)
        viewAmount = view.findViewById(R.id.payment_authorizing_amount)
        installmentsOptionView = view.findViewById(R.id.payment_authorizing_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_authorizing_reader_battery_status)
        statusText = view.findViewById(R.id.payment_authorizing_type_status)
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_authorizing_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_authorizing_methods_footer)

        val isHighContrast = requireContext().theme.isHighContrast()

        // The style is applied only when the theme defines payment_total_amount_style, and it is
        // combined with the high-contrast flag.
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)?.let { styleRes ->
            viewAmount.applyTheme(isHighContrast, styleRes)
        }

        // In high-contrast mode both method-icon rows are hidden and the amount view is given its
        // larger top margin.
        if (isHighContrast) {
            methodsIconHeader.visibility = View.GONE
            methodsIconFooter.visibility = View.GONE
            adjustTotalAmountViewInHighContrastMode()
        }

        // Apply the stored guideline start percent, if any (-1 means none)
        val currentGuideLineValue =
            getGuideLineStartPercentOrDefault(
                -1.0f
            )

        // This is an exact comparison with the -1 default. For example, a stored value of 0.8f
        // puts the bottom guideline at 80% of its parent.
        if (currentGuideLineValue != -1.0f) {
            val bottomGuide =
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
            bottomGuide.setGuidelinePercent(currentGuideLineValue)
        }
    }
}
