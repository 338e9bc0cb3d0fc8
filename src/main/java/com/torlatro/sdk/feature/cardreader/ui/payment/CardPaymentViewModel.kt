/*
 * Turns the payment model's transaction states into a smaller screen state. That state decides
 * whether a cancel request finishes the screen, cancels the transaction right away, or first shows
 * a confirmation prompt. Transaction states arrive through the observer added in init and go
 * through update. The screen's cancel, dismiss and confirm intents go through the private
 * extension functions, and both paths write the same MutableState. Payment intents pass straight
 * to the model, and the observer is removed in onCleared.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

internal class CardPaymentViewModel : ViewModel() {

    /**
     * Starts as NotAvailable, so cancel does nothing until the model reports a state that maps to
     * something else.
     */
    private val _state = MutableState.create<State>(State.NotAvailable)

    private val model = PaymentViewModel.create(CardReaderFeature.Configuration.transactionsManager)

    val transactionState: LiveData<PaymentViewModel.State> = model.state.toLiveData()

    private val observer = object : StateObserver<PaymentViewModel.State> {
        override fun onNext(state: PaymentViewModel.State) {
            _state.update { current -> current.update(state) }
        }
    }

    internal val state: LiveData<State> = _state.toLiveData()

    internal sealed class State {
        object NotAvailable : State()
        object CanFinish : State()
        object NoPromptNeeded : State()
        object PromptNeeded : State()
        // Wraps the state that was current when the prompt opened, so dismiss can restore it and
        // confirm can decide from it.
        class PromptVisible(val state: State) : State()
        object Finished : State()
    }

    init {
        model.state.addObserver(observer)
    }

    fun intent(intent: PaymentViewModel.ViewIntent) {
        model.intent(intent)
    }

    fun intent(intent: CardPaymentViewModel.ViewIntent) {
        when (intent) {
            ViewIntent.Cancel -> _state.update { current -> current.cancel() }
            ViewIntent.DismissTransactionCancel -> _state.update { current -> current.dismissTransactionCancel() }
            ViewIntent.ConfirmTransactionCancel -> _state.update { current -> current.confirmTransactionCancel() }
        }
    }

    override fun onCleared() {
        super.onCleared()

        model.state.removeObserver(observer)
    }

    /**
     * Cancels the transaction right away when no prompt is needed,
     * otherwise shows the cancel confirmation prompt first
     */
    private fun CardPaymentViewModel.State.cancel() = when (this) {
        is CardPaymentViewModel.State.CanFinish -> {
            // A completed or failed transaction needs no cancel call; the screen just finishes.
            CardPaymentViewModel.State.Finished
        }
        is CardPaymentViewModel.State.NoPromptNeeded -> {
            // Moving to NotAvailable after sending Cancel makes a repeated cancel a no-op until
            // the model reports a new state.
            model.intent(PaymentViewModel.ViewIntent.Cancel)
            CardPaymentViewModel.State.NotAvailable
        }
        is CardPaymentViewModel.State.NotAvailable -> {
            this
        }
        is CardPaymentViewModel.State.PromptNeeded -> {
            CardPaymentViewModel.State.PromptVisible(this)
        }
        is CardPaymentViewModel.State.Finished -> {
            this
        }
        is CardPaymentViewModel.State.PromptVisible -> {
            this
        }
    }

    /**
     * If the confirmation prompt is visible, the transaction cancel is confirmed
     */
    private fun CardPaymentViewModel.State.confirmTransactionCancel() = when (this) {
        is CardPaymentViewModel.State.CanFinish -> this
        is CardPaymentViewModel.State.NoPromptNeeded -> this
        is CardPaymentViewModel.State.PromptNeeded -> this
        is CardPaymentViewModel.State.NotAvailable -> this
        is CardPaymentViewModel.State.Finished -> this
        is CardPaymentViewModel.State.PromptVisible -> {
            // Confirming from a wrapped CanFinish finishes the screen, and a wrapped NotAvailable
            // is just unwrapped. Any other wrapped state sends Cancel to the model and drops the
            // prompt, so a wrapped PromptNeeded becomes PromptNeeded again.
            when (val state = this.state) {
                is CardPaymentViewModel.State.CanFinish ->
                    CardPaymentViewModel.State.Finished
                is CardPaymentViewModel.State.NotAvailable -> this.state
                else -> {
                    model.intent(PaymentViewModel.ViewIntent.Cancel)
                    state
                }
            }
        }
    }

    /**
     * If the confirmation prompt is visible, it is hidden and the previous state restored
     */
    private fun CardPaymentViewModel.State.dismissTransactionCancel() = when (this) {
        is CardPaymentViewModel.State.CanFinish -> this
        is CardPaymentViewModel.State.NoPromptNeeded -> this
        is CardPaymentViewModel.State.PromptNeeded -> this
        is CardPaymentViewModel.State.NotAvailable -> this
        is CardPaymentViewModel.State.Finished -> this
        is CardPaymentViewModel.State.PromptVisible -> this.state
    }

    /**
     * Initial and Loading keep the current screen state. The first matching branch wins, so the
     * specific states are checked before the CancelableState catch-all. For example, PinEntrance
     * on DatecsTouchV1 gives PromptNeeded, while PinEntrance on any other reader gives
     * NoPromptNeeded.
     */
    fun State.update(transactionState: PaymentViewModel.State) = run transition@{
        val transition = when {
            transactionState is PaymentViewModel.State.Initial -> return@transition this
            transactionState is PaymentViewModel.State.Loading -> return@transition this
            transactionState is PaymentViewModel.State.SelectInstallment -> State.NoPromptNeeded
            transactionState is PaymentViewModel.State.WaitingForGratuity -> State.PromptNeeded
            // WrongGratuityValue on a reader other than DatecsV3 skips this branch and is handled
            // by the later checks.
            transactionState is PaymentViewModel.State.WrongGratuityValue &&
                transactionState.cardReaderInfo.model == ReaderModel.DatecsV3 -> State.PromptNeeded
            transactionState is PaymentViewModel.State.RequireSignature -> State.PromptNeeded
            transactionState is PaymentViewModel.State.PresentCard &&
                transactionState.cardReaderInfo.model == ReaderModel.DatecsTouchV1 -> State.PromptNeeded
            transactionState is PaymentViewModel.State.PinEntrance -> when (transactionState.cardReaderInfo.model) {
                ReaderModel.DatecsTouchV1 -> State.PromptNeeded
                else -> State.NoPromptNeeded
            }
            transactionState is PaymentViewModel.State.PaymentAppsList -> State.NoPromptNeeded
            transactionState is PaymentViewModel.State.Completed -> State.CanFinish
            transactionState is PaymentViewModel.State.Failed -> State.CanFinish
            transactionState is PaymentViewModel.CancelableState -> State.NoPromptNeeded
            else -> State.NotAvailable
        }

        // A NotAvailable result replaces the state outright, which also hides an open prompt. Any
        // other result stays wrapped in PromptVisible while the prompt is shown, so the prompt
        // persists through transaction updates.
        when (transition) {
            is State.NotAvailable -> transition
            else -> when (this) {
                is State.PromptVisible -> State.PromptVisible(transition)
                else -> transition
            }
        }
    }

    sealed class ViewIntent {
        object Cancel : ViewIntent()
        object DismissTransactionCancel : ViewIntent()
        object ConfirmTransactionCancel : ViewIntent()
    }
}
