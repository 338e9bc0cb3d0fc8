/*
 * Declares the contract for locking the system UI around card transactions. It has three states
 * (Initial, UiNotLocked, UiLocked with its lock ids) and actions that report a changed transaction
 * list or a single transaction state. inject supplies the TransactionsManager.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import java.util.UUID

interface SystemUiLocker {

    fun inject(transactions: TransactionsManager)

    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        class UiNotLocked(
            val transactions: List<Transaction>
        ) : State() {
            /**
             * toString reports counts only, not the transactions themselves.
             */
            override fun toString(): String = "UiNotLocked(${transactions.size})"
        }

        class UiLocked(
            val transactions: List<Transaction>,
            val locks: List<UUID>
        ) : State() {
            override fun toString(): String = "UiLocked(${transactions.size}, ${locks.size})"
        }
    }

    sealed class Action {
        class TransactionsChanged(
            val active: List<Transaction>,
            val finished: List<Transaction>,
        ) : Action() {
            override fun toString(): String = "TransactionsChanged(${active.size}, ${finished.size})"
        }

        class TransactionChanged(
            val state: Transaction.State
        ) : Action() {
            override fun toString(): String = "TransactionChanged($state)"
        }
    }


    /**
     * Because the companion is a function, calling SystemUiLocker(systemUi, loop) builds a
     * SystemUiLockerImpl.
     */
    companion object : (SystemUi, EventsLoop) -> SystemUiLocker {
        override fun invoke(systemUi: SystemUi, loop: EventsLoop): SystemUiLocker =
            SystemUiLockerImpl(systemUi, loop)
    }
}
