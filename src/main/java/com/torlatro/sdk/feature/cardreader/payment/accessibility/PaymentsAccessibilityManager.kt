/*
 * Declares the accessibility manager's contract: inject hands over the TransactionsManager to
 * follow, Action names the changes it reacts to, and State what it holds. Every State after
 * Initial carries the transaction list. Silence and Speaking add the mode and config in use, and
 * Speaking also carries the id and text of the current message. create returns
 * PaymentsAccessibilityManagerImpl.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Follows the active transactions and tells the reader, through [delegate], which accessibility
 * mode to use and what to say at each step of a payment.
 */
interface PaymentsAccessibilityManager {
    val delegate: PaymentsAccessibilityDelegate

    fun inject(transactions: TransactionsManager)

    companion object {
        fun create(context: Context, wrapper: PaymentsAccessibilityDelegate, eventsLoop: EventsLoop): PaymentsAccessibilityManager =
            PaymentsAccessibilityManagerImpl(context, wrapper, eventsLoop)
    }

    sealed class Action {
        /**
         * toString prints only the list sizes, such as TransactionsChanged(active = 1, finished =
         * 3), which keeps log lines short.
         */
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action() {
            override fun toString() = "TransactionsChanged(active = ${active.size}, finished = ${finished.size})"
        }

        /**
         * Carries one transaction's new state, whereas TransactionsChanged carries the whole
         * active and finished lists.
         */
        class TransactionChanged(val state: Transaction.State) : Action() {
            override fun toString() = "TransactionChanged($state)"
        }
    }

    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        class Initializing(val transactions: List<Transaction>) : State() {
            override fun toString() = "Initializing(${transactions.size})"
        }

        class NotActive(val transactions: List<Transaction>) : State() {
            override fun toString() = "NotActive(${transactions.size})"
        }

        class Silence(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig
        ) : State() {
            override fun toString() = "Silence($mode, $config)"
        }

        class Speaking(
            val transactions: List<Transaction>,
            val mode: AccessibilityModeType,
            val config: AccessibilityModeConfig,
            val messageId: Long,
            val message: CharSequence
        ) : State() {
            /**
             * toString leaves out the transactions and the message text, so only the message id
             * shows in logs.
             */
            override fun toString() = "Speaking($mode, $config, $messageId)"
        }
    }

    /**
     * The points of a payment at which a message is given.
     */
    enum class Step {
        WaitingForCard,
        SelectPercentageTipping,
        Approved,
        ApprovedWithTip,
        Authorizing,
        CardRead,
        Canceled,
        Declined,
        SelectApp,
        TryAnotherCard,
        PresentChip,
        ConfirmOnDevice,
        RemoveCard,
        SignatureChip,
        SignatureNoChip,
        LastPinAttempt,
        WrongPin,
    }
}
