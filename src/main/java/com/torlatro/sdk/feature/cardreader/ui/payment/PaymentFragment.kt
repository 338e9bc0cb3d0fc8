/*
 * Base fragment for the card payment screens. From onViewCreated it observes the transaction state
 * of the activity-scoped CardPaymentViewModel and passes each state to a matching open hook, which
 * does nothing unless a subclass overrides it. UI actions go back to the same view model through
 * viewIntent. Each fragment also hands a background code to the next one: prepareArguments writes
 * this fragment's currentReaderBackground into a Bundle, and the next fragment reads it with
 * previousReaderBackground. The PREV_BACKGROUND constants are the allowed values for that code.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State.*
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.amount
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Bundle key for the background code; only prepareArguments writes it and only
 * previousReaderBackground reads it.
 */
private const val ARGUMENT_PREVIOUS_BACKGROUND = "com::zalsavel::PaymentFragment::ARGUMENT_PREVIOUS_BACKGROUND"

const val CURRENCY_USD = "USD"

/**
 * Equals the -1 default that previousReaderBackground and currentReaderBackground return when no
 * code is set.
 */
const val PREV_BACKGROUND_NONE = -1

const val PREV_BACKGROUND_CONNECTING = 1

const val PREV_BACKGROUND_POWER_ON = 2

const val PREV_BACKGROUND_TIPPING = 3

const val PREV_BACKGROUND_PRESENT_CARD = 4

const val PREV_BACKGROUND_PROCESSING = 5

abstract class PaymentFragment : Fragment() {

    /**
     * Scoped to the activity, so every payment fragment in that activity shares one transaction
     * state and sends intents to the same instance.
     */
    private val viewModel by activityViewModels<CardPaymentViewModel>()

    /**
     * Exactly one hook runs per emitted state, and a null state matches no branch, so it is
     * ignored.
     */
    private val stateObserver = Observer<State?> { state ->
        when (state) {
            is BluetoothDisabled -> onBluetoothDisabled(state)
            is ConnectReader -> onConnectReader(state)
            is ConnectingToReader -> onConnectingToReader(state)
            is ReaderIsSwitchedOff -> onReaderIsSwitchedOff(state)
            is WakingUpReader -> onWakingUpReader(state)
            is ReaderUpdating -> onReaderUpdating(state)
            is UpdateFailed -> onUpdateFailed(state)
            is ReaderRebooting -> onReaderRebooting(state)
            is SelectInstallment -> onSelectInstallment(state)
            is WaitingForGratuity -> onWaitingForGratuity(state)
            is GratuityNotSupported -> onGratuityNotSupported(state)
            is CancelingGratuity -> onCancelingGratuity(state)
            is WrongGratuityValue -> onWrongGratuityValue(state)
            is StartingTransaction -> onStartingTransaction(state)
            is PresentCard -> onPresentCard(state)
            is SelectAccessibilityMode -> onSelectAccessibilityMode(state)
            is ConfigureAccessibilityMode -> onConfigureAccessibilityMode(state)
            is CardPresented -> onCardPresented(state)
            is PaymentAppsList -> onPaymentAppsList(state)
            is PinEntrance -> onPinEntrance(state)
            is WrongPinEntered -> onWrongPinEntered(state)
            is Authorizing -> onAuthorizing(state)
            is RequireSignature -> onRequireSignature(state)
            is UploadingSignature -> onUploadingSignature(state)
            is WaitingCardRemoval -> onWaitingCardRemoval(state)
            is Approved -> onApproved(state)
            is Completed -> onCompleted(state)
            is Failed -> onFailed(state)
            is Canceling -> onCanceling(state)
        }
    }

    /**
     * Used to get installment option display text. Returns null if its absent
     *
     * @param info Transaction information holding current payment details
     * @return Formatted installment option if available null otherwise. Examples
     * - ( 3 x SEK 33,33 ) - SEK is just for example, will reflect currency passed to Payment
     */
    fun formatInstallments(info: TransactionInfo): String? = info.installmentOption?.run {
        // The total amount is split evenly over the instalment count, so the example (3 x SEK
        // 33,33) comes from a total of 100 over 3 instalments.
        val amount = info.amount() / installments
        // Formats with the transaction's own currency, so the text follows whatever currency the
        // payment was started with.
        val formattedAmount = formatCurrency(info.currency, amount)
        "( $installments x $formattedAmount )"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Using viewLifecycleOwner stops the observation when the view is destroyed and starts it
        // again when the view is recreated. LiveData also delivers the latest value on
        // registration, so a newly shown fragment renders the current state at once.
        viewModel.transactionState.observe(viewLifecycleOwner, stateObserver)
    }

    internal open fun onDetaching() {}

    internal fun prepareArguments(arguments: Bundle) {
        // Call this with the Bundle of the next fragment's arguments, so that fragment's
        // previousReaderBackground returns this fragment's code.
        arguments.putInt(ARGUMENT_PREVIOUS_BACKGROUND, currentReaderBackground())
    }

    /**
     * Reads background of the fragment that was shown before.
     * @return UI adapter dependant code, or -1 if none was passed.
     */
    @PreviousReaderBackground
    fun previousReaderBackground(): Int = arguments?.getInt(ARGUMENT_PREVIOUS_BACKGROUND, -1) ?: -1

    /**
     * Every intent other than Cancel goes to the shared view model unchanged.
     */
    fun viewIntent(viewIntent: PaymentViewModel.ViewIntent) {
        // A cancel from the UI is mapped to the card payment's own cancel intent
        when (viewIntent) {
            is PaymentViewModel.ViewIntent.Cancel -> viewModel.intent(CardPaymentViewModel.ViewIntent.Cancel)
            else -> viewModel.intent(viewIntent)
        }
    }

    /**
     * @return Background of this fragment, passed on to the next one by [prepareArguments]; -1 by default.
     */
    internal open fun currentReaderBackground(): Int = -1

    // Hooks called by stateObserver for each transaction state; they do nothing by default.

    open fun onConnectReader(state: ConnectReader) {}

    open fun onConnectingToReader(state: ConnectingToReader) {}

    open fun onReaderIsSwitchedOff(state: ReaderIsSwitchedOff) {}

    open fun onWakingUpReader(state: WakingUpReader) {}

    open fun onReaderUpdating(state: ReaderUpdating) {}

    open fun onUpdateFailed(state: UpdateFailed) {}

    open fun onReaderRebooting(state: ReaderRebooting) {}

    open fun onSelectInstallment(state: SelectInstallment) {}

    open fun onWaitingForGratuity(state: WaitingForGratuity) {}

    open fun onGratuityNotSupported(state: GratuityNotSupported) {}

    open fun onCancelingGratuity(state: CancelingGratuity) {}

    open fun onWrongGratuityValue(state: WrongGratuityValue) {}

    open fun onStartingTransaction(state: StartingTransaction) {}

    open fun onPresentCard(state: PresentCard) {}

    open fun onSelectAccessibilityMode(state: SelectAccessibilityMode) {}

    open fun onConfigureAccessibilityMode(state: ConfigureAccessibilityMode) {}

    open fun onCardPresented(state: CardPresented) {}

    open fun onPaymentAppsList(state: PaymentAppsList) {}

    open fun onPinEntrance(state: PinEntrance) {}

    open fun onWrongPinEntered(state: WrongPinEntered) {}

    open fun onAuthorizing(state: Authorizing) {}

    open fun onRequireSignature(state: RequireSignature) {}

    open fun onUploadingSignature(state: UploadingSignature) {}

    open fun onWaitingCardRemoval(state: WaitingCardRemoval) {}

    open fun onApproved(state: Approved) {}

    open fun onCompleted(state: Completed) {}

    open fun onFailed(state: Failed) {}

    open fun onCanceling(state: Canceling) {}

    open fun onBluetoothDisabled(state: BluetoothDisabled) {}
}
