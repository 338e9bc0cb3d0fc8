/*
 * Registers a lazily created logger tagged for payment refund view models, and the states and
 * intents of a refund screen.
 */
package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason

val Log.Companion.PaymentRefundsViewModel by lazy { Log.get("PaymentRefundsViewModel") }

/**
 * What a refund screen shows and what it can ask for; the refund screen's view model emits these
 * states while it looks up the original payment and runs the refund.
 */
interface PaymentRefundsViewModel {

    sealed class State {
        class WaitingConfirmation(val refundInfo: RefundInfo) : State()
        class Refunding(val refundInfo: RefundInfo) : State()
        class Failed(val reason: RefundFailureReason, val refundInfo: RefundInfo) : State()
        class RetrievePaymentFailed(val reason: RetrieveCardPaymentFailureReason) : State()
        class Completed(val payload: RefundPayload, val refundInfo: RefundInfo) : State()
    }

    sealed class ViewIntent {
        object Stop : ViewIntent()
        class Confirm : ViewIntent()
    }
}
