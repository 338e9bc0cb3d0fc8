/*
 * Shows a card refund for the merchant to confirm, drives it through RefundsViewModel and reports
 * the outcome to the hosting SDK view model. On start the fragment hands its CardRefund action and
 * the feature's refundsManager to the view model. Each state then arrives through one observer: it
 * fills the screen and enables the button when confirmation is awaited, disables the button while
 * refunding, and finishes with a RefundResult on completion or any failure. The confirm button
 * sends a Confirm intent, onStop sends Stop, and both back paths finish only when the latest state
 * is not Refunding. A nested deprecated builder assembles a refund action from a card payment and
 * a reference.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.torlatro.sdk.commons.util.DevMode
import com.torlatro.sdk.core.error.TorlatroThrowable
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.devmode.refund.DevModeCardRefundActivity
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency
import com.torlatro.sdk.feature.cardreader.ui.util.getDingbatForCardType
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroFragment
import java.text.DateFormat
import java.util.Currency
import java.util.Date

class RefundsActivity : TorlatroFragment() {

    companion object {
        /**
         * Extra keys that IntentBuilder.build uses when packing its intent.
         */
        const val REQUEST_EXTRA_REFUND_INFO = "RefundsActivity::Request::CardPayment"
        const val REQUEST_EXTRA_TAX_AMOUNT = "RefundsActivity::Request::TaxAmount"
        const val REQUEST_EXTRA_RECEIPT_NUMBER = "RefundsActivity::Request::ReceiptNumber"
        const val REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR = "RefundsActivity::Request::VerifyToolbarColor"
    }

    /**
     * Resolved on first access, which is in onStart or through taxAmount and receiptNumber; a
     * CardRefund of any other kind throws IllegalArgumentException at that point.
     */
    private val action: CardAction.CardRefund by lazy {
        sdkViewModel.action as? CardAction.CardRefund ?: throw IllegalArgumentException("The Action must be of type CardRefund")
    }

    /**
     * A TorlatroThrowable raised while reading the feature is rethrown as IllegalArgumentException,
     * so both lazy fields fail with the same exception type.
     */
    private val feature: CardReaderFeature by lazy {
        try {
            sdkViewModel.feature as CardReaderFeature
        } catch (throwable: TorlatroThrowable) {
            throw IllegalArgumentException("The feature can't be found")
        }
    }

    /**
     * activityViewModels scopes this instance to the host activity, so the state outlives this
     * fragment's view.
     */
    private val viewModel: RefundsViewModel by activityViewModels()

    private var refundInfo: RefundInfo? = null
    private lateinit var toolbar: Toolbar
    private lateinit var taxDescTextView: TextView
    private lateinit var taxAmountTextView: TextView
    private lateinit var amountTextView: TextView
    private lateinit var amountDescTextView: TextView
    private lateinit var confirmRefundButton: Button
    private lateinit var dateInfoContainer: View
    private lateinit var cardInfoContainer: View
    private lateinit var receiptInfoContainer: View
    /**
     * Starts false, so back presses are ignored until the first state is observed; the observer
     * rewrites it on every state.
     */
    private var isBackButtonEnabled = false


    /**
     * Pairs an icon with the text that addInfoItem sets as the end image's content description.
     */
    data class DrawableWithDescription(val contentDescription: String?, val icon: Drawable?)


    private val observer = Observer<PaymentRefundsViewModel.State> { state ->
        when (state) {
            is PaymentRefundsViewModel.State.WaitingConfirmation ->  {
                onWaitingConfirmation(state.refundInfo)
            }
            is PaymentRefundsViewModel.State.Refunding ->  onRefunding()
            is PaymentRefundsViewModel.State.Failed -> {
                onFailed(state)
            }
            is PaymentRefundsViewModel.State.RetrievePaymentFailed ->  {
                onRetrievePaymentFailed(state)
            }
            is PaymentRefundsViewModel.State.Completed ->  {
                onCompleted(state)
            }
        }
        /**
         * Evaluated after the handler runs, so only Refunding blocks back; for example Failed sets
         * it to true, though that handler has already called finish.
         */
        isBackButtonEnabled = state !is PaymentRefundsViewModel.State.Refunding
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.refunds_activity, container, false)
    }

    /**
     * Runs every time the fragment becomes visible, and forces both lazy casts, so an action or
     * feature of the wrong type fails here.
     */
    override fun onStart() {
        super.onStart()
        viewModel.start(action, feature.refundsManager)
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the start call in onStart, so each visible period gets exactly one start and
        // one stop.
        viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        taxDescTextView = view.findViewById(R.id.refunds_tax)
        taxAmountTextView = view.findViewById(R.id.refunds_tax_amount)
        amountTextView = view.findViewById(R.id.refunds_amount)
        amountDescTextView = view.findViewById(R.id.refunds_amount_description)
        confirmRefundButton = view.findViewById(R.id.refunds_button_confirm)
        dateInfoContainer = view.findViewById(R.id.refunds_info_container_date)
        cardInfoContainer = view.findViewById(R.id.refunds_info_container_card)
        receiptInfoContainer = view.findViewById(R.id.refunds_info_container_receipt)
        toolbar = view.findViewById(R.id.toolbar)

        // Placeholder text stays until the first WaitingConfirmation state overwrites it in
        // prepareHeader.
        prepareFetching()

        // Kept disabled until onWaitingConfirmation has refund details to show, so Confirm cannot
        // be sent before the amounts are known.
        confirmRefundButton.isEnabled = false
        confirmRefundButton.setOnClickListener {
            viewModel.viewIntent(PaymentRefundsViewModel.ViewIntent.Confirm())
        }

        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        // Bound to viewLifecycleOwner, so the observer detaches when the view is destroyed and
        // never touches stale view references.
        viewModel.state.observe(viewLifecycleOwner, observer)
        // Intercepts the system back press for as long as the view exists and routes it through
        // the same Refunding guard as the toolbar arrow.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            onBackPressed()
        }
    }

    /**
     * When allowed, finishes with no result; during a refund the press is swallowed.
     */
    private fun onBackPressed() {
        if(isBackButtonEnabled) {
            sdkViewModel.finish()
        }
    }

    private fun onCompleted(state: PaymentRefundsViewModel.State.Completed) {
        Log.d("####", "Refund succeeded -> $state")
        Log.d("####", "Refund succeeded -> ${state.payload}")
        Log.d("####", "Refund succeeded -> ${state.refundInfo}")
        // A successful refund hands its payload to the caller through the SDK view model.
        sdkViewModel.finish(RefundResult.Completed(state.payload))
    }

    private fun onFailed(state: PaymentRefundsViewModel.State.Failed) {
        Log.d("####", "Error refund failed -> $state")
        Log.d("####", "Error refund failed -> ${state.reason}")
        Log.d("####", "Error refund failed -> ${state.refundInfo}")
        // The failure reason from the refund state is passed on unchanged.
        sdkViewModel.finish(RefundResult.Failed(state.reason))
    }

    private fun onFetching() {
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    private fun onRefunding() {
        confirmRefundButton.setText(R.string.refunds_confirm_button_please_wait)
        confirmRefundButton.isEnabled = false
    }

    private fun onRetrievePaymentFailed(state: PaymentRefundsViewModel.State.RetrievePaymentFailed) {
        // Maps each retrieval failure one to one onto the refund failure type and keeps its
        // description, so the caller only ever receives RefundFailureReason.
        val externalReason = when(val reason = state.reason) {
            is RetrieveCardPaymentFailureReason.NetworkError -> RefundFailureReason.NetworkError(reason.description)
            is RetrieveCardPaymentFailureReason.NotAuthorized -> RefundFailureReason.NotAuthorized(reason.description)
            is RetrieveCardPaymentFailureReason.NotFound -> RefundFailureReason.NotFound(reason.description)
            is RetrieveCardPaymentFailureReason.TechnicalError -> RefundFailureReason.TechnicalError(reason.description)
        }
        sdkViewModel.finish(RefundResult.Failed(externalReason))
    }

    private fun onWaitingConfirmation(refundInfo: RefundInfo) {
        // The refund amount comes from refundInfo, while tax and receipt number come from the
        // action; either of the latter may be null.
        prepareHeader(refundInfo.cardPayment.currency, refundInfo.amount, refundInfo.cardPayment.amount, taxAmount)
        prepareFooter(refundInfo.cardPayment.date, refundInfo.cardPayment.cardLastDigits, refundInfo.cardPayment.cardType, receiptNumber)
        confirmRefundButton.setText(R.string.refunds_confirm_button)
        // The button is enabled only here, once the details are on screen.
        confirmRefundButton.isEnabled = true
    }

    private fun prepareFetching() {
        amountDescTextView.setText("Fetching transaction information")
    }

    private fun prepareFooter(date: Date?, cardLastDigits: String?, cardType: String?, receiptNumber: String?) {
        // Each of the three rows below is filled only when its value is non-null; otherwise its
        // container is hidden with GONE.
        val theme = requireActivity().theme

        if (date != null) {
            // Long date plus short time in the device's default locale.
            val dateFormatter = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT)
            val iconDrawable =
                VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_date_m, theme)
            val title = getString(R.string.refunds_date)
            val description = dateFormatter.format(date)

            addInfoItem(dateInfoContainer, iconDrawable, null, title, description)
        } else {
            dateInfoContainer.visibility = GONE
        }

        if (cardLastDigits != null) {
            val iconDrawable =
                VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_card_m, theme)
            val dingbat =
                VectorDrawableCompat.create(resources, getDingbatForCardType(cardType), theme)
            val cardTypeIcon = DrawableWithDescription(cardType, dingbat)
            val title = getString(R.string.refunds_card)
            // Masks the card number, so last digits "1234" become four bullets followed by 1234.
            val description = "\u2022\u2022\u2022\u2022 $cardLastDigits"

            addInfoItem(cardInfoContainer, iconDrawable, cardTypeIcon, title, description)
        } else {
            cardInfoContainer.visibility = GONE
        }

        if (receiptNumber != null) {
            val iconDrawable =
                VectorDrawableCompat.create(resources, R.drawable.otto_icon_symbols_receipt_m, theme)
            val title = getString(R.string.refunds_receipt_number)
            val description = receiptNumber

            addInfoItem(receiptInfoContainer, iconDrawable, null, title, description)
        } else {
            receiptInfoContainer.visibility = GONE
        }
    }

    private fun prepareHeader(
        currency: Currency,
        amount: Long,
        originalAmount: Long,
        taxAmount: Long?
    ) {
        // Both amounts are formatted in the same currency, so the description compares like with
        // like.
        val currencyAmount = formatCurrency(currency, amount)
        val currencyOriginalAmount = formatCurrency(currency, originalAmount)
        amountTextView.text = currencyAmount
        // Fills the two "%@" placeholders in order, the refund amount first and the original
        // amount second, each wrapped in bold tags before HTML parsing; a refund of 5.00 on a
        // 20.00 payment shows both values in bold.
        amountDescTextView.text = HtmlCompat.fromHtml(getString(R.string.refunds_amount_description).replaceFirst("%@", "<b>$currencyAmount</b>").replaceFirst("%@", "<b>$currencyOriginalAmount</b>"), HtmlCompat.FROM_HTML_MODE_COMPACT)

        // The tax label and amount are shown or hidden together, so neither appears without the
        // other.
        if (taxAmount != null) {
            taxAmountTextView.text = formatCurrency(currency, taxAmount)
            taxAmountTextView.visibility = VISIBLE
            taxDescTextView.visibility = VISIBLE
        } else {
            taxAmountTextView.visibility = GONE
            taxDescTextView.visibility = GONE
        }
    }

    private fun addInfoItem(
        itemView: View,
        leftIcon: Drawable?,
        rightIcon: DrawableWithDescription?,
        text: String,
        content: String) {
        // Each info container holds the same child ids, so one routine fills the date, card and
        // receipt rows alike.
        val iconStartImageView: ImageView = itemView.findViewById(R.id.refunds_info_item_icon_start)
        val iconEndImageView: ImageView = itemView.findViewById(R.id.refunds_info_item_icon_end)
        val titleTextView: TextView = itemView.findViewById(R.id.refunds_info_item_title)
        val contentTextView: TextView = itemView.findViewById(R.id.refunds_info_item_content)

        // Set visible here because prepareFooter hides containers whose value is null.
        itemView.visibility = VISIBLE
        titleTextView.text = text
        contentTextView.text = content

        iconStartImageView.setImageDrawable(leftIcon)

        iconEndImageView.setImageDrawable(rightIcon?.icon)
        iconEndImageView.contentDescription = rightIcon?.contentDescription
        // The end icon is shown only when a right icon is given; otherwise it is hidden with GONE.
        iconEndImageView.visibility = if (rightIcon == null) GONE else VISIBLE
    }

    private val taxAmount: Long?
        get() = (action as? CardReaderAction.Refund)?.taxAmount

    private val receiptNumber: String?
        get() = (action as? CardReaderAction.Refund)?.receiptNumber


    @Deprecated(
        message = "Deprecated way to create intent for the SDK, use Actions instead.",
        replaceWith = ReplaceWith(
            "CardReaderAction.Refund().refund(context)",
            "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction",
            "com.torlatro.sdk.refund"
        )
    )
    /**
     * Fluent builder: set the card payment and reference, optionally the amounts, receipt number
     * and toolbar color, then call build.
     */
    class IntentBuilder(private val context: Context) {
        /**
         * Integer.MIN_VALUE marks that no toolbar color was given.
         */
        private var verifyToolbarColor = Integer.MIN_VALUE
        private var cardPayment: CardPaymentPayload? = null
        private var taxAmount: Long? = null
        private var refundAmount: Long? = null
        private var receiptNumber: String? = null
        private var reference: TransactionReference? = null

        /**
         * Picks the dev-mode refund screen while DevMode is enabled, else this fragment.
         */
        private val intentActivityClazz: Class<out TorlatroFragment>
            get() = if (DevMode.isEnabled) {
                DevModeCardRefundActivity::class.java
            } else {
                RefundsActivity::class.java
            }

        /**
         * Builds the refund intent according to the config defined through
         * IntentBuilder fluent API.
         *
         * @return intent that starts the refund action
         */
        fun build(): Intent {

            // Card payment and reference are both required; build throws IllegalArgumentException
            // when either is missing.
            val cardPayment = cardPayment ?: throw IllegalArgumentException("Card payment must be specified")

            val reference = reference ?: throw IllegalArgumentException("Reference must be specified")

            val refundInfoBuilder = RefundInfo.Builder(cardPayment).reference(reference)

            // With no refund amount set, the full card payment amount is refunded.
            val refundInfo = refundInfoBuilder.amount(refundAmount ?: cardPayment.amount).build()

            val intent = Intent(context, intentActivityClazz).apply {
                putExtra(REQUEST_EXTRA_REFUND_INFO, refundInfo)
                // -1 is packed when no tax amount was set.
                putExtra(REQUEST_EXTRA_TAX_AMOUNT, taxAmount ?: -1L)
                putExtra(REQUEST_EXTRA_RECEIPT_NUMBER, receiptNumber)
                putExtra(REQUEST_EXTRA_VERIFY_TOOLBAR_COLOR, verifyToolbarColor)
            }


            // The returned value comes from ActionUtils.refund with an action built from the
            // reference, the refund amount (the payment's full amount when none is set), the
            // payment's referenceId, the tax amount and the receipt number.
            val action = CardReaderAction.Refund(reference, refundInfo.amount, cardPayment.referenceId, taxAmount, receiptNumber)

            return ActionUtils.refund(action, context)
        }

        /**
         * Each setter stores its value and returns the builder for chaining; a later call replaces
         * an earlier value.
         */
        fun cardPayment(value: CardPaymentPayload) = apply { cardPayment = value }
        fun receiptNumber(value: String?) = apply { receiptNumber = value }
        fun refundAmount(value: Long) = apply { refundAmount = value }
        fun reference(value: TransactionReference) = apply { reference = value }
        fun taxAmount(value: Long) = apply { taxAmount = value }
        fun toolbarColor(@ColorInt value: Int) = apply { verifyToolbarColor = value }
    }
}
