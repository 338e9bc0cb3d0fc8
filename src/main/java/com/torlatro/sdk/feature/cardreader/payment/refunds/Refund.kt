/*
 * Describes a refund as a state machine: callers read its id, reference and observable state, and
 * drive it by passing Actions to action. Outside code can use only Initial and the Start, Confirm
 * and Cancel actions. The other states and the Internal actions have internal constructors or
 * types, so only the module can create them.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import java.util.UUID

interface Refund {

    val id: UUID
    val reference: TransactionReference
    /**
     * Written with the full name because the nested State below would otherwise shadow the commons
     * State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    /**
     * Every state after Initial carries the RefundInfo; Failed also holds the reason and Completed
     * holds the payload.
     */
    sealed class State {

        object Initial: State() {
            override fun toString() = "Initial"
        }

        class WaitingConfirmation internal constructor(
            val refundInfo: RefundInfo
        ): State() {
            override fun toString() = "WaitingConfirmation"
        }

        class Refunding internal constructor(
            val refundInfo: RefundInfo
        ): State() {
            override fun toString() = "Refunding"
        }

        class Failed internal constructor(
            val refundInfo: RefundInfo,
            val reason: RefundFailureReason
        ): State() {
            override fun toString() = "Failed"
        }

        class Completed internal constructor(
            val refundInfo: RefundInfo,
            val payload: RefundPayload
        ): State() {
            override fun toString() = "Completed"
        }

    }

    sealed class Action {

        object Start: Action() {
            override fun toString() = "Start"
        }
        object Confirm: Action() {
            override fun toString() = "Confirm"
        }
        object Cancel: Action() {
            override fun toString() = "Cancel"
        }

        /**
         * The module reports outcomes with these actions, carrying the payload or failure reason
         * that the Completed and Failed states hold.
         */
        internal sealed class Internal: Action() {

            class Completed(val payload: RefundPayload): Internal() {
                override fun toString() = "Completed"
            }

            class Failed(val reason: RefundFailureReason): Internal() {
                override fun toString() = "Failed"
            }

        }
    }
}
