/*
 * Keeps the system UI locked while any transaction on a DatecsTouchV1 reader is between its
 * Preparing state and an ending state. inject subscribes to the TransactionsManager, and each
 * snapshot becomes a TransactionsChanged action. Every action goes through a reducer chosen by the
 * current state, and MutableState passes the old and new state to mutate. mutate calls lockUi or
 * unlockUi on lock transitions and attaches one shared observer to each tracked transaction. That
 * observer feeds TransactionChanged actions back in, and all observers are delivered on
 * eventsLoop.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal class SystemUiLockerImpl(
    private val systemUi: SystemUi,
    private val eventsLoop: EventsLoop
) : SystemUiLocker {
    /**
     * The mutator receives both the previous and the next state, so the reducers stay free of side
     * effects while locking and observer bookkeeping happen in mutate.
     */
    private val state = MutableState.create<SystemUiLocker.State>(
        initial = SystemUiLocker.State.Initial,
        mutate = this::mutate
    )

    /**
     * Maps an Empty manager state to empty lists, so the reducers always get non-null active and
     * finished lists.
     */
    private val transactionsObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            when (state) {
                is TransactionsManager.State.Empty -> action(
                    SystemUiLocker.Action.TransactionsChanged(
                        active = emptyList(),
                        finished = emptyList()
                    )
                )
                is TransactionsManager.State.HasTransaction -> action(
                    SystemUiLocker.Action.TransactionsChanged(
                        active = state.active,
                        finished = state.finished
                    )
                )
            }
        }
    }

    /**
     * A single instance is attached to every tracked transaction; mutate adds and removes it as
     * transactions enter and leave the tracked list.
     */
    private val transactionObserver = object : StateObserver<Transaction.State> {
        override fun onNext(state: Transaction.State) {
            action(SystemUiLocker.Action.TransactionChanged(state))
        }
    }

    /**
     * Routes every event through state.update so that the reduction and the mutate side effects
     * happen as one step. It logs the old state, the new state and the action.
     */
    private fun action(action: SystemUiLocker.Action) {
        state.update {
            reduce(it, action).also { newState ->
                Log.get("SystemUiLocker").d("State: $it -> $newState: Action: $action")
            }
        }
    }

    /**
     * Initial accepts only TransactionsChanged. Transaction observers are attached only after a
     * state lists transactions, and Initial lists none, so TransactionChanged is treated as
     * impossible here.
     */
    private fun reduce(
        current: SystemUiLocker.State.Initial, action: SystemUiLocker.Action
    ): SystemUiLocker.State.UiNotLocked = when (action) {
        is SystemUiLocker.Action.TransactionChanged -> throw AssertionError("Unexpected in state $current")
        is SystemUiLocker.Action.TransactionsChanged ->
            SystemUiLocker.State.UiNotLocked(action.active)
    }

    /**
     * Removes every copy of the given id from the locks and unlocks when none remain. With locks
     * [A, B] and remove A the result is UiLocked with [B]. With locks [A] it becomes UiNotLocked.
     * An id that is not present leaves the locks unchanged.
     */
    private fun toState(
        locks: List<UUID>, remove: UUID, transactions: List<Transaction>
    ): SystemUiLocker.State {
        val newLocks = locks.filter { it != remove }
        if (newLocks.isEmpty()) {
            return SystemUiLocker.State.UiNotLocked(transactions)
        }

        return SystemUiLocker.State.UiLocked(transactions, newLocks)
    }

    /**
     * Nothing reaches the reducers until this is called, so the state stays Initial.
     */
    override fun inject(transactions: TransactionsManager) {
        transactions.state.addObserver(transactionsObserver, eventsLoop)
    }

    internal fun mutate(old: SystemUiLocker.State, state: SystemUiLocker.State) {

        // The system UI is touched only when the state crosses the locked/unlocked boundary;
        // moving from UiLocked to UiLocked with different locks calls neither method.
        val oldUiLocked = old is SystemUiLocker.State.UiLocked
        if (!oldUiLocked && state is SystemUiLocker.State.UiLocked) {
            systemUi.lockUi()
        }
        if (oldUiLocked && state !is SystemUiLocker.State.UiLocked) {
            systemUi.unlockUi()
        }

        // Initial carries no transaction list, so it counts as empty on both sides of the diff.
        val oldTransactions = when (old) {
            is SystemUiLocker.State.Initial -> emptyList()
            is SystemUiLocker.State.UiLocked -> old.transactions
            is SystemUiLocker.State.UiNotLocked -> old.transactions
        }

        val newTransactions = when (state) {
            is SystemUiLocker.State.Initial -> emptyList()
            is SystemUiLocker.State.UiLocked -> state.transactions
            is SystemUiLocker.State.UiNotLocked -> state.transactions
        }

        // Diffs the lists by equality. With old [A, B] and new [B, C], the observer is removed
        // from A and added to C. B keeps its single registration, so no transaction is observed
        // twice.
        val removeTransactions = ArrayList<Transaction>()
        oldTransactions.forEach { oldTransaction ->
            if (!newTransactions.contains(oldTransaction)) {
                removeTransactions.add(oldTransaction)
            }
        }

        removeTransactions.forEach {
            it.state.removeObserver(transactionObserver)
        }

        val addTransactions = ArrayList<Transaction>()
        newTransactions.forEach { newTransaction ->
            if (!oldTransactions.contains(newTransaction)) {
                addTransactions.add(newTransaction)
            }
        }

        addTransactions.forEach {
            it.state.addObserver(transactionObserver, eventsLoop)
        }
    }

    /**
     * Dispatches to the overload for the concrete current state.
     */
    internal fun reduce(current: SystemUiLocker.State, action: SystemUiLocker.Action) =
        when (current) {
            is SystemUiLocker.State.Initial -> reduce(current, action)
            is SystemUiLocker.State.UiNotLocked -> reduce(current, action)
            is SystemUiLocker.State.UiLocked -> reduce(current, action)
        }

    /**
     * TransactionsChanged keeps only the active list, so finished transactions drop out and mutate
     * detaches from them. Preparing on a DatecsTouchV1 locks with that transaction as the only
     * lock. Other models and states leave the state unchanged.
     */
    private fun reduce(
        current: SystemUiLocker.State.UiNotLocked, action: SystemUiLocker.Action
    ): SystemUiLocker.State = when (action) {
        is SystemUiLocker.Action.TransactionsChanged ->
            SystemUiLocker.State.UiNotLocked(action.active)
        is SystemUiLocker.Action.TransactionChanged -> when (val state = action.state) {
            is Transaction.State.Preparing -> when (state.readerInfo.model) {
                ReaderModel.DatecsTouchV1 -> SystemUiLocker.State.UiLocked(
                    transactions = current.transactions,
                    locks = listOf(state.info.id)
                )
                else -> current
            }
            else -> current
        }
    }

    private fun reduce(
        current: SystemUiLocker.State.UiLocked, action: SystemUiLocker.Action
    ): SystemUiLocker.State = when (action) {
        is SystemUiLocker.Action.TransactionsChanged -> {
            // Keeps only the locks whose id still belongs to an active transaction. With locks [A,
            // B] and only B active, the result is UiLocked with [B]. If none match, the UI
            // unlocks.
            val locks = ArrayList<UUID>()
            current.locks.forEach { lock ->
                if (action.active.any { it.id == lock }) {
                    locks.add(lock)
                }
            }
            if (locks.isEmpty()) {
                SystemUiLocker.State.UiNotLocked(action.active)
            } else {
                SystemUiLocker.State.UiLocked(action.active, locks)
            }
        }
        is SystemUiLocker.Action.TransactionChanged -> when (val state = action.state) {
            is Transaction.State.Preparing -> when (state.readerInfo.model) {
                // A repeated Preparing for the same id appends it again; toState's filter later
                // drops every copy at once.
                ReaderModel.DatecsTouchV1 -> SystemUiLocker.State.UiLocked(
                    current.transactions,
                    current.locks + state.info.id
                )
                else -> current
            }
            is Transaction.State.LoadingReaders -> toState(
                current.locks, state.info.id, current.transactions
            )
            is Transaction.State.Failed -> toState(
                current.locks, state.info.id, current.transactions
            )
            is Transaction.State.Completed -> toState(
                current.locks, state.info.id, current.transactions
            )
            else -> current
        }
    }
}
