/*
 * Switches the card reader's LED lights on and off as transactions move through their states. The
 * transactions-manager observer and a per-transaction observer turn events into actions, and
 * reduce turns each action into a new Initial, hidden or visible state. Every state change goes
 * through mutate, which toggles the lights and moves the per-transaction observer onto the current
 * list of transactions. inject must be called first, because the Initial state accepts only a
 * change to the transactions list. All observers are registered with the given events loop.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager.Action
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsLedLightsManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal class DatecsLedLightsManagerImpl(
    private val ledLightsVisibilityChanger: (Boolean) -> Unit,
    private val eventsLoop: EventsLoop,
) : DatecsLedLightsManager {

    /**
     * ::mutate is the callback that receives the old and new state, so the side effects stay apart
     * from the reduce functions.
     */
    private val state: MutableState<State> = MutableState.create(State.Initial, ::mutate)

    private val transactionsObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            // Empty sends empty lists, so the reducers drop every LED and mutate unhooks every
            // transaction observer.
            when (state) {
                is TransactionsManager.State.Empty -> action(
                    Action.TransactionsChanged(
                        emptyList(),
                        emptyList()
                    )
                )
                is TransactionsManager.State.HasTransaction -> action(
                    Action.TransactionsChanged(
                        state.active,
                        state.finished
                    )
                )
            }
        }
    }

    private val transactionObserver = object : StateObserver<Transaction.State> {
        override fun onNext(state: Transaction.State) {
            action(Action.TransactionChanged(state))
        }
    }

    /**
     * reduce runs inside state.update, so each transition starts from the latest state.
     */
    private fun action(action: Action) {
        state.update {
            val newState = reduce(it, action)
            Log.get("DatecsLedLightsManager").d("State: $it -> $newState: Action: $action")
            newState
        }
    }

    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    /**
     * Because of the edge checks, the changer is called only when moving into or out of the
     * visible state, so adding another LED while visible doesn't call it again.
     */
    internal fun mutate(old: State, state: State) {
        if (old !is State.LedLightsVisible && state is State.LedLightsVisible)
            ledLightsVisibilityChanger(true)
        if (old is State.LedLightsVisible && state !is State.LedLightsVisible)
            ledLightsVisibilityChanger(false)

        val oldTransactions = when (old) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> old.transactions
            is State.LedLightsVisible -> old.transactions
        }
        val newTransactions = when (state) {
            is State.Initial -> emptyList()
            is State.LedLightsHidden -> state.transactions
            is State.LedLightsVisible -> state.transactions
        }
        // The lists are diffed so that a transaction kept across states stays observed exactly
        // once. For example, old [A,B] and new [B,C] unhook A, hook C and leave B alone.
        oldTransactions.filterNot(newTransactions::contains).forEach {
            it.state.removeObserver(transactionObserver)
        }
        newTransactions.filterNot(oldTransactions::contains).forEach {
            it.state.addObserver(transactionObserver, eventsLoop)
        }
    }

    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Initial -> reduce(current, action)
        is State.LedLightsHidden -> reduce(current, action)
        is State.LedLightsVisible -> reduce(current, action)
    }

    /**
     * No transaction observer is attached while in Initial, since its transaction list is empty,
     * so a TransactionChanged action has no valid source here.
     */
    private fun reduce(current: State.Initial, action: Action): State.LedLightsHidden = when (action) {
        is Action.TransactionChanged -> throw AssertionError("Unexpected in state $current")
        is Action.TransactionsChanged -> State.LedLightsHidden(action.active)
    }

    /**
     * Only the active list is kept; finished transactions are not tracked.
     */
    private fun reduce(current: State.LedLightsHidden, action: Action): State = when (action) {
        is Action.TransactionChanged -> when (val state = action.state) {
            is Transaction.State.PresentCard -> if (state.readerInfo.model == ReaderModel.DatecsTouchV1) {
                // The lights turn on only for a DatecsTouchV1 reader, and the LED list starts with
                // this transaction's id.
                State.LedLightsVisible(current.transactions, listOf(state.info.id))
            } else {
                current
            }
            else -> current
        }
        is Action.TransactionsChanged -> State.LedLightsHidden(action.active)
    }

    /**
     * Authorizing, LoadingReaders, Failed and Completed each drop the transaction's LED through
     * toState.
     */
    private fun reduce(current: State.LedLightsVisible, action: Action): State = when (action) {
        is Action.TransactionChanged -> when (val state = action.state) {
            is Transaction.State.PresentCard -> if (state.readerInfo.model == ReaderModel.DatecsTouchV1) {
                // A repeated PresentCard can add the same id twice. This does no harm, because
                // toState filters out every copy.
                State.LedLightsVisible(current.transactions, current.leds + state.info.id)
            } else {
                current
            }
            is Transaction.State.Authorizing -> current.leds.toState(state.info.id, current.transactions)
            is Transaction.State.LoadingReaders -> current.leds.toState(state.info.id, current.transactions)
            is Transaction.State.Failed -> current.leds.toState(state.info.id, current.transactions)
            is Transaction.State.Completed -> current.leds.toState(state.info.id, current.transactions)
            else -> current
        }
        is Action.TransactionsChanged -> {
            // Keep only the LEDs that still belong to an active transaction
            val newLeds = current.leds.filter { id -> action.active.any { it.id == id } }
            // With LEDs [A,B] and active now [B], the LEDs become [B] and the lights stay visible.
            // If active is empty, the state becomes hidden.
            if (newLeds.isEmpty())
                State.LedLightsHidden(action.active)
            else
                State.LedLightsVisible(action.active, newLeds)
        }
    }

    // Drops the LED of the given transaction and hides the lights once none remain
    private fun List<UUID>.toState(id: UUID, transactions: List<Transaction>): State =
        filterNot { it == id }.let {
            // With LEDs [A] and id A, the list is empty, so the state becomes hidden and mutate
            // then switches the lights off.
            if (it.isEmpty()) State.LedLightsHidden(transactions) else State.LedLightsVisible(
                transactions,
                it
            )
        }
}
