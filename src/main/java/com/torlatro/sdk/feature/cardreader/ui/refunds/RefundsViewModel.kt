/*
 * Connects a Refund's own state machine to the PaymentRefundsViewModel states that a screen
 * observes. start looks up the card payment, schedules a refund built from it with the action's
 * reference and amount, then finds the scheduled refund in the manager's active list and observes
 * it. Each Refund state that has a screen counterpart is posted to the LiveData. viewIntent passes
 * the user's confirmation to the held refund or detaches the observer, and onCleared also detaches
 * it.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel.State
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.Refund
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction

/**
 * Runs the refund of a [CardAction.CardRefund]: looks the original card payment up, schedules the
 * refund with the [RefundsManager] and waits for the confirmation before sending it.
 */
internal class RefundsViewModel : ViewModel() {

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> = _state

    /**
     * Guards the lookup, so a second start only re-attaches the observer and does not schedule a
     * second refund.
     */
    private var started = false
    private var refund: Refund? = null

    /**
     * Refund states with no screen counterpart map to null and are dropped. The last posted state
     * stays in place.
     */
    private val refundObserver = StateObserver<Refund.State> { refundState ->
        val mapped = when (refundState) {
            is Refund.State.WaitingConfirmation -> State.WaitingConfirmation(refundState.refundInfo)
            is Refund.State.Refunding -> State.Refunding(refundState.refundInfo)
            is Refund.State.Failed -> State.Failed(refundState.reason, refundState.refundInfo)
            is Refund.State.Completed -> State.Completed(refundState.payload, refundState.refundInfo)
            else -> null
        }
        // postValue can be called from any thread. Several posts made before the main thread runs
        // collapse into the latest value.
        if (mapped != null) _state.postValue(mapped)
    }

    fun start(action: CardAction.CardRefund, refundsManager: RefundsManager) {
        refund?.state?.addObserver(refundObserver)
        if (started) return
        started = true
        refundsManager.retrieveCardPayment(
            action.paymentReferenceId ?: "",
            object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                override fun onSuccess(payload: CardPaymentPayload) {
                    val info = RefundInfo.Builder(payload).reference(action.refundReference).amount(action.amount).build()
                    refundsManager.action(RefundsManager.Action.ScheduleRefund(info))
                    // Looked up right after ScheduleRefund, by the id of the built info. If the
                    // manager is not in HasRefunds, or the refund is not among its active ones,
                    // nothing is observed and no state is posted.
                    val scheduled = (refundsManager.state.value as? RefundsManager.State.HasRefunds)
                        ?.active?.firstOrNull { it.id == info.id } ?: return
                    refund = scheduled
                    scheduled.state.addObserver(refundObserver)
                }

                override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                    _state.postValue(State.RetrievePaymentFailed(reason))
                }
            }
        )
    }

    fun viewIntent(intent: PaymentRefundsViewModel.ViewIntent) {
        // Stop only detaches the observer; the refund itself goes on, and a later start
        // re-attaches it. Confirm is dropped while the refund has not been found.
        when (intent) {
            PaymentRefundsViewModel.ViewIntent.Stop -> refund?.state?.removeObserver(refundObserver)
            is PaymentRefundsViewModel.ViewIntent.Confirm -> refund?.action(Refund.Action.Confirm)
        }
    }

    override fun onCleared() {
        refund?.state?.removeObserver(refundObserver)
    }
}
