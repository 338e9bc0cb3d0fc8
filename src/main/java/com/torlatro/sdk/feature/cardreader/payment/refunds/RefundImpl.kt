/*
 * Runs one card refund as a state machine: Initial, WaitingConfirmation, Refunding, then Completed
 * or Failed. Every action, whether from the caller or from the network result, is posted to the
 * events loop and reduced inside state.update. mutate is handed to the state as its change
 * handler, and it sends the backend request when the state first becomes Refunding. The response
 * comes back through callback as an internal action that ends the refund.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.RefundRequest
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.UUID

internal class RefundImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundInfo: RefundInfo,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop = TransactionsManager.eventsLoop
) : Refund {

    override val reference: TransactionReference =
        refundInfo.reference

    override val id: UUID =
        refundInfo.id

    override val state: MutableState<Refund.State> =
        MutableState.create(Refund.State.Initial, ::mutate)

    /**
     * Both methods only post an internal action, so the network result changes state through the
     * same loop as caller actions.
     */
    private val callback: RefundsManager.Callback<RefundPayload, RefundFailureReason> =
        object : RefundsManager.Callback<RefundPayload, RefundFailureReason> {

            override fun onFailure(reason: RefundFailureReason) {
                action(Refund.Action.Internal.Failed(reason))
            }

            override fun onSuccess(payload: RefundPayload) {
                action(Refund.Action.Internal.Completed(payload))
            }
        }

    // Sends the refund request once the state enters Refunding
    private fun mutate(
        old: Refund.State,
        state: Refund.State
    ) {

        // Comparing old with new sends the request only on entry into Refunding; a repeated
        // Confirm, which leaves Refunding unchanged, sends nothing.
        if (old !is Refund.State.Refunding && state is Refund.State.Refunding) {

            doRefund(refundInfo, callback)
        }
    }

    override fun action(action: Refund.Action) {

        // Posting keeps every transition on the events loop instead of on the caller's thread.
        eventsLoop.post {

            state.update { current ->

                val state: Refund.State = reduce(current, action)

                Log.Refund.d("State $current -> $state. Action: $action")

                state
            }
        }
    }

    /**
     * The body carries the refund amount, the card payment's transaction id and the reference;
     * RefundResponseCallback turns the reply into a payload or a failure reason for callback.
     */
    internal fun doRefund(refundInfo: RefundInfo, callback: RefundsManager.Callback<RefundPayload, RefundFailureReason>) {

        val requestBody: String = RefundRequest.create(appInfo, platformInfo)
            .amount(refundInfo.amount)
            .cardPaymentUuid(refundInfo.cardPayment.transactionId)
            .reference(refundInfo.reference)
            .build()

        Log.refundsManager.d("App -> Backend [Refund] $requestBody")

        val refundResponseCallback: RefundResponseCallback =
            RefundResponseCallback(refundInfo, translations, callback)

        networkModule.createNetworkClient(Service.CardPayment, Scope.Refund)
            .request("refund", requestBody, refundResponseCallback)
    }

    /**
     * Completed and Failed return themselves for any action, so a finished refund ignores every
     * later action.
     */
    internal fun reduce(current: Refund.State, action: Refund.Action): Refund.State =
        when (current) {
            is Refund.State.Initial -> current.reduce(action)
            is Refund.State.WaitingConfirmation -> current.reduce(action)
            is Refund.State.Refunding -> current.reduce(action)
            is Refund.State.Failed -> current.reduce(action)
            is Refund.State.Completed -> current.reduce(action)
        }

    /**
     * A payment that is not refundable fails at once with NotRefundable, so no request is ever
     * sent; Cancel before Start also ends in Failed.
     */
    private fun Refund.State.Initial.reduce(action: Refund.Action): Refund.State =

        when (action) {

            is Refund.Action.Start -> if (refundInfo.cardPayment.isRefundable()) {
                Refund.State.WaitingConfirmation(refundInfo)
            } else {
                Refund.State.Failed(refundInfo, RefundFailureReason.NotRefundable(translations))
            }

            is Refund.Action.Cancel -> Refund.State.Failed(refundInfo, RefundFailureReason.Failed(translations))

            else -> this
        }

    /**
     * Confirm moves on and Cancel ends in Failed; any other action leaves the refund waiting.
     */
    private fun Refund.State.WaitingConfirmation.reduce(action: Refund.Action): Refund.State =

        when (action) {

            is Refund.Action.Confirm -> Refund.State.Refunding(refundInfo)

            is Refund.Action.Cancel -> Refund.State.Failed(refundInfo, RefundFailureReason.Failed(translations))

            else -> this
        }

    /**
     * Only the internal results posted by callback end Refunding; caller actions are ignored while
     * the request is pending.
     */
    private fun Refund.State.Refunding.reduce(action: Refund.Action): Refund.State =

        when (action) {

            is Refund.Action.Internal.Completed -> Refund.State.Completed(this@RefundImpl.refundInfo, action.payload)

            is Refund.Action.Internal.Failed -> Refund.State.Failed(this@RefundImpl.refundInfo, action.reason)

            else -> this
        }

    private fun Refund.State.Completed.reduce(action: Refund.Action): Refund.State =
        this

    private fun Refund.State.Failed.reduce(action: Refund.Action): Refund.State =
        this
}
