package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import java.util.UUID

/**
 * Defines a manager for a Datecs reader's LED lights that is driven by transaction changes. It
 * starts in Initial and moves between LedLightsHidden and LedLightsVisible, with both keeping the
 * transactions they track. Transaction updates arrive as TransactionsChanged or TransactionChanged
 * actions. The toString methods report only counts or the nested state, never full lists.
 */
interface DatecsLedLightsManager {
    fun inject(transactions: TransactionsManager)

    sealed class State {
        object Initial : State() {
            override fun toString(): String = "Initial"
        }

        class LedLightsHidden(val transactions: List<Transaction>) : State() {
            override fun toString(): String = "LedLightsHidden(${transactions.count()})"
        }

        class LedLightsVisible(val transactions: List<Transaction>, val leds: List<UUID>) : State() {
            override fun toString(): String = "LedLightsVisible(${transactions.count()})"
        }
    }

    sealed class Action {
        class TransactionsChanged(val active: List<Transaction>, val finished: List<Transaction>) : Action() {
            override fun toString(): String = "TransactionsChanged(${active.count()}, ${finished.count()})"
        }

        class TransactionChanged(val state: Transaction.State) : Action() {
            override fun toString(): String = "TransactionChanged($state)"
        }
    }

    /**
     * Because the companion implements a function type, DatecsLedLightsManager(changer, loop)
     * builds a DatecsLedLightsManagerImpl that switches the lights through the given callback.
     */
    companion object : ((Boolean) -> Unit, EventsLoop) -> DatecsLedLightsManager {
        override operator fun invoke(ledLightsVisibilityChanger: (Boolean) -> Unit, loop: EventsLoop): DatecsLedLightsManager {
            return DatecsLedLightsManagerImpl(ledLightsVisibilityChanger, loop)
        }
    }
}
