/*
 * Runs a card payment inside a fragment. On start it sends the payment parameters from the
 * CardAction.CardPayment to a CardPaymentViewModel shared at activity scope. Each transaction
 * state the view model emits becomes a child fragment swap in R.id.cardreader_root_container. A
 * second observer on the prompt state shows or dismisses a cancel-confirmation dialog, whose
 * buttons send confirm or dismiss intents back. Completed and failed states prepare a result on
 * sdkViewModel and call finish, accessibility states restyle the activity, and a nested builder
 * produces the launch Intent from a CardReaderAction.Payment.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.ReaderPaymentProperties
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.offline.api.ProcessingMode
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.ondevice.OnPhonePaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.payment.onreader.OnReaderPaymentsFragmentsProvider
import com.torlatro.sdk.feature.cardreader.ui.readers.CardReadersActivity
import com.torlatro.sdk.feature.cardreader.ui.util.show
import com.torlatro.sdk.feature.tipping.ui.utils.obtainBoolean
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.features.charge
import com.torlatro.sdk.ui.TorlatroFragment
import com.torlatro.sdk.ui.TorlatroResult
import kotlin.DeprecationLevel

/**
 * Represents a card payment process.
 */

public class CardPaymentActivity : TorlatroFragment() {

    /**
     * Resolved on first use from sdkViewModel.action; any other action type throws
     * IllegalArgumentException, so every getter below fails the same way when the fragment is
     * started with the wrong action.
     */
    private val action: CardAction.CardPayment by lazy {
        val action = sdkViewModel.action
        requireNotNull(action as? CardAction.CardPayment) {
            "The Action must be of type CardPayment"
        }
    }

    /**
     * Built once on the first PromptVisible state and reused by later ones; cleared on any other
     * prompt state so the next prompt builds a new dialog.
     */
    private var dialog: AlertDialog? = null
    private val viewModel: CardPaymentViewModel by activityViewModels()
    /**
     * The on-reader provider comes first in the list, ahead of the on-phone provider, when the
     * factory is created.
     */
    private val factory = PaymentsFragmentsFactory.create(
        listOf(
            OnReaderPaymentsFragmentsProvider(),
            OnPhonePaymentsFragmentsProvider()
        )
    )
    /**
     * The container shown last; its tag is used to skip repeated pages, and its exitTransition is
     * used to animate out to the next page.
     */
    private var lastPage: FragmentContainer? = null

    /**
     * Failed and Completed end the flow; every other state, including ones with no page of their
     * own, goes to navigate, which returns early when the factory gives no container.
     */
    private val transactionStateObserver = Observer<PaymentViewModel.State> { state ->
        when (state) {
            is PaymentViewModel.State.Failed -> onFailed(state)
            is PaymentViewModel.State.Completed -> onCompleted(state)
            else -> navigate(state)
        }
    }
    private val promptStateObserver = Observer<CardPaymentViewModel.State> { state ->
        when (state) {
            is CardPaymentViewModel.State.Finished -> {
                // Leaving a failed payment completes it, which frees its reader for the next one.
                if (viewModel.transactionState.value is PaymentViewModel.State.Failed) {
                    viewModel.intent(PaymentViewModel.ViewIntent.CompleteFailedTransaction)
                }
                sdkViewModel.finish()
            }
            is CardPaymentViewModel.State.PromptVisible -> {
                if (dialog == null) {
                    dialog = cancelPaymentPrompt(
                        AlertDialog.Builder(
                            requireActivity(),
                            R.style.ZalsaVel_Theme_Dialog
                        ),
                        ::onPositiveButton,
                        ::onNegativeButton
                    )
                        .create()
                }
                dialog?.show(this)
            }
            else -> {
                dialog?.dismiss()
                dialog = null
            }
        }
    }

    /**
     * Caches the contrast type last applied, so repeated states with the same accessibility mode
     * do not restyle the activity again.
     */
    private var highContrastMode: HighContrastModeType? = null
    /**
     * Captured from the most recent PinEntrance state and sent only when the user confirms
     * cancellation.
     */
    private var clickedCancelPaymentEvent: InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance? =
        null

    private fun adjustTheme(accessibilityMode: AccessibilityMode) {
        // Only HighContrast and SpeechMode carry a contrast type; any other mode leaves the
        // current theme untouched.
        val type = when (accessibilityMode) {
            is AccessibilityMode.HighContrast -> accessibilityMode.type
            is AccessibilityMode.SpeechMode -> accessibilityMode.type
            else -> return
        }

        if (highContrastMode != type) {
            highContrastMode = type
            applyTheme(type)
        }
    }

    private fun applyTheme(themeType: HighContrastModeType) {
        // Types with no mapped style yield null; the window colors are still refreshed from the
        // current theme.
        val themeRes = themeType.toThemeRes()

        if (null != themeRes) {
            requireActivity().theme.applyStyle(themeRes, true)
        }
        applyThemeToWindow()
    }

    private fun applyThemeToWindow() {
        // Colors are read back from the theme after applyStyle, falling back to 0 when an
        // attribute is missing, so the window and status bar follow the newly applied style.
        requireActivity().window.statusBarColor =
            requireActivity().theme.obtainColor(android.R.attr.statusBarColor, 0)
        requireActivity().window.decorView.setBackgroundColor(
            requireActivity().theme.obtainColor(android.R.attr.colorBackground, 0)
        )

        val lightStatusBar =
            requireActivity().theme.obtainBoolean(android.R.attr.windowLightStatusBar, false)

        // Sets or clears only the light-status-bar bit and leaves the other system UI flags as
        // they are.
        requireActivity().window.decorView.systemUiVisibility =
            if (lightStatusBar) requireActivity()
                .window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else requireActivity().window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = kotlin.run {
        // The default contrast theme is set before inflating, so the layout resolves its
        // attributes against it.
        requireActivity().setTheme(R.style.Theme_Contrast_Default)
        inflater.inflate(R.layout.cardreader_payment_container, container, false)!!
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cancel intent and observer removal only run while the SDK reports itself
        // initialized.
        if (TorlatroSDK.isInitialized()) {
            viewModel.intent(PaymentViewModel.ViewIntent.CancelActiveTransactions)
            viewModel.transactionState.removeObservers(this)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sent on every start with all parameters read again from the action; onStop sends the
        // matching Stop.
        viewModel.intent(
            PaymentViewModel.ViewIntent.Start(
                getAmount(),
                getReference(),
                getTippingConfiguration() ?: InternalTippingConfiguration(),
                getFeatures(),
                getReaderPaymentProperties(),
                getProcessingMode()
            )
        )
    }

    override fun onStop() {
        super.onStop()
        viewModel.intent(PaymentViewModel.ViewIntent.Stop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.transactionState.observe(viewLifecycleOwner, transactionStateObserver)
        viewModel.state.observe(viewLifecycleOwner, promptStateObserver)
        // The callback is tied to the view lifecycle, so it is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
        }
    }

    private fun getAmount() = action.amount
    private fun getReference(): TransactionReference = action.reference
    private fun getTippingConfiguration(): InternalTippingConfiguration? =
        action.tippingConfiguration

    // Feature flags: 4 = installments, 1 = tipping
    private fun getFeatures(): Long {
        // Example: installments enabled and tipping enabled give 4 or 1 = 5; with neither the
        // value stays 0.
        var features: Long = 0
        if (action.enableInstallments) features = features or 4L
        if (getTippingConfiguration()?.isTippingEnabled == true) features = features or 1L
        return features
    }

    private fun getReaderPaymentProperties(): ReaderPaymentProperties =
        action.readerPaymentProperties

    private fun getProcessingMode(): ProcessingMode = action.processingMode

    private fun navigate(state: PaymentViewModel.State) {
        // The event is captured before navigating so a cancel confirmed during PIN entry reports
        // that state's info.
        if (state is PaymentViewModel.State.PinEntrance) {
            clickedCancelPaymentEvent =
                InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance(state.info)
        }

        if (state is PaymentViewModel.StateWithTransactionInfo) {
            //Display accessibility theme only available in this state.
            adjustTheme(state.info.accessibilityMode)
        }

        val activity = requireActivity()

        // Passing the previous tag lets the factory choose a container relative to the current
        // page; a null result means the page stays as it is.
        val container =
            factory.onCreateFragmentContainer(activity, lastPage?.tag, state) ?: return

        val token = container.tag

        // For every page class except CardReadersActivity, a container with the same tag as the
        // current page is not shown again.
        if (skipIfAlreadyShown(token)) {
            val shown = lastPage?.tag == token
            if (shown) return
        }

        val fragment = container.factory.invoke()

        val cardReaderFragment =
            childFragmentManager.findFragmentById(R.id.cardreader_root_container) as? PaymentFragment

        // The outgoing page builds its exit transition based on the tag of the incoming page.
        val exitTransition = lastPage?.exitTransition?.invoke(token)

        // When the old fragment animates out, the new page's entrance is delayed by the exit
        // animation duration so the two do not overlap.
        if (null != exitTransition && null != cardReaderFragment) {
            container.enterTransition?.startDelay =
                resources.getInteger(R.integer.payment_exit_animation_duration).toLong()
        }

        fragment.enterTransition = container.enterTransition
        cardReaderFragment?.exitTransition = exitTransition

        val arguments = fragment.arguments ?: Bundle()

        // The outgoing PaymentFragment may write into the new fragment's arguments before they are
        // set and before it is detached.
        cardReaderFragment?.prepareArguments(arguments)

        fragment.arguments = arguments

        cardReaderFragment?.onDetaching()

        // A synchronous replace that adds nothing to the back stack and is allowed after state
        // saving, so a state change after onSaveInstanceState still swaps the page.
        childFragmentManager
            .beginTransaction()
            .disallowAddToBackStack()
            .setReorderingAllowed(true)
            .replace(
                R.id.cardreader_root_container,
                fragment
            )
            .commitNowAllowingStateLoss()

        lastPage = container
    }

    /**
     * The result is prepared before finishing, so finish has a Completed payload to return.
     */
    private fun onCompleted(state: PaymentViewModel.State.Completed) {
        val info = state.result as Transaction.ResultPayload
        sdkViewModel.prepareResult(
            CardPaymentResult.Completed(
                info,
                state.readerConnectionType
            )
        )

        // Example: a DatecsV3 reader with a chip entry gives a 0 ms delay; any other reader or
        // entry mode gives 2000 ms.
        val delay = if (
            state.cardReaderInfo.model == ReaderModel.DatecsV3 && state.cardEntryMode == CardEntryMode.Chip
        ) {
            0L
        } else 2000L

        // With no gratuity, or a gratuity of 0, the flow finishes at once; a non-zero tip finishes
        // only after the delay above.
        if (((state.info.gratuity as? GratuityInfo.Value)?.amount ?: 0L) == 0L)
            sdkViewModel.finish()
        else
            Handler(Looper.getMainLooper()).postDelayed({ sdkViewModel.finish() }, delay)
    }

    private fun onFailed(state: PaymentViewModel.State.Failed) {
        // Only failure reasons that map to a TorlatroResult set a result; the rest leave the
        // prepared result unchanged.
        val result = state.reason.toPaymentResult(state.readerConnectionType)
        if (result is TorlatroResult) sdkViewModel.prepareResult(result)

        // A user cancel closes the flow; every other failure is shown as a page through navigate.
        if (state.reason is TransactionFailureReason.CanceledByUser) {
            sdkViewModel.finish()
        } else {
            navigate(state)
        }
    }

    internal fun onNegativeButton() {
        viewModel.intent(CardPaymentViewModel.ViewIntent.DismissTransactionCancel)
    }

    internal fun onPositiveButton() {
        // Analytics is reported before the confirm intent, while the PIN-entry event is still set.
        reportClickedCancelPaymentInPinEntrance()
        viewModel.intent(CardPaymentViewModel.ViewIntent.ConfirmTransactionCancel)
    }

    private fun reportClickedCancelPaymentInPinEntrance() {
        val event = clickedCancelPaymentEvent ?: return
        InternalDependencyHolder.getInstance()
            .analyticsReporter
            .report(event)
    }

    /**
     * Named for the page class it is given; it returns true for every class except
     * CardReadersActivity.
     */
    private fun skipIfAlreadyShown(cls: Class<out Fragment>): Boolean {
        return cls != CardReadersActivity::class.java
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        message = "Deprecated way to create intent for the SDK, use Actions instead.",
        replaceWith = ReplaceWith(
            expression = "CardReaderAction.Payment().charge(context)",
            "com.torlatro.sdk.feature.cardreader.ui.CardReaderAction",
            "com.torlatro.sdk.charge"
        ),
        DeprecationLevel.WARNING
    )
    /**
     * Collects payment fields and in build turns them into a CardReaderAction.Payment, whose
     * charge produces the Intent.
     */
    public class IntentBuilder(private val context: Context) {
        private var hasAlternatives = false
        private var reference: TransactionReference? = null
        private var tippingConfiguration: InternalTippingConfiguration? = null
        /**
         * -1 makes build fail unless amount is set to 0 or more.
         */
        private var amount: Long = -1
        private var enableInstallments = true
        private var readerPaymentProperties = ReaderPaymentProperties.default()

        fun amount(amount: Long): IntentBuilder {
            this.amount = amount
            return this
        }

        fun build(): Intent {
            // Amount is checked first, then reference, so a builder missing both reports the
            // amount error.
            require(amount >= 0) { "Invalid amount $amount" }
            requireNotNull(reference) { "Transaction reference must be specified" }
            return CardReaderAction.Payment(
                reference!!,
                amount,
                tippingConfiguration,
                enableInstallments,
                hasAlternatives,
                readerPaymentProperties = readerPaymentProperties
            ).charge(context)
        }

        fun enableInstalments(enable: Boolean): IntentBuilder {
            this.enableInstallments = enable
            return this
        }

        @Deprecated(
            message = "Being authenticated is a requirement, so it will always be requested when starting a payment. This flag is ignored.",
            replaceWith = ReplaceWith(""),
            DeprecationLevel.WARNING
        )
        /**
         * Returns the builder unchanged; the flag is not stored.
         */
        fun enableLogin(enable: Boolean): IntentBuilder {
            return this
        }

        fun hasAlternatives(hasAlternatives: Boolean): IntentBuilder {
            this.hasAlternatives = hasAlternatives
            return this
        }

        fun reference(reference: TransactionReference): IntentBuilder {
            this.reference = reference
            return this
        }

        fun setPaymentProperties(props: ReaderPaymentProperties): IntentBuilder {
            readerPaymentProperties = props
            return this
        }

        fun setTippingConfiguration(config: InternalTippingConfiguration): IntentBuilder {
            tippingConfiguration = config
            return this
        }
    }

    /**
     * Four high-contrast types map to Theme_Contrast_1 to Theme_Contrast_4; all other types return
     * null, and applyTheme then only refreshes the window colors.
     */
    private fun HighContrastModeType.toThemeRes(): Int? {
        return when (this) {
            HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
            HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
            HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
            HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
            else -> null
        }
    }
}
