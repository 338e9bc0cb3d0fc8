/*
 * Tracks the paired card readers as a state machine that turns start, stop and forget requests,
 * plus updates from a readers manager and an optional connection availability checker, into
 * ReadersInfoLoader states. Public actions are posted onto the events loop and then reduced, and
 * each reduce overload handles one current state and throws on actions it does not expect. mutate
 * is handed to the state holder as its change callback and compares old and new state. From that
 * comparison it subscribes or unsubscribes the two observers and starts a forget when Forgetting
 * is entered. Failed is terminal.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * The checker may be null, in which case availability is never observed and only the readers
 * manager produces internal actions. initialState defaults to Initial, where nothing is observed
 * until Start.
 */
internal class ReadersInfoLoaderImpl constructor(
    private val eventsLoop: EventsLoop,
    private val readersManager: ReadersManager,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReadersInfoLoader.State = ReadersInfoLoader.State.Initial,
) : ReadersInfoLoader {

    /**
     * Maps readers manager states onto internal actions and reduces them directly without posting
     * again, because mutate registers it with eventsLoop. Paused is reported as Loading, and any
     * state not listed is dropped.
     */
    private val readersManageObserver: StateObserver<ReadersManager.State> =
        object : StateObserver<ReadersManager.State> {
            override fun onNext(state: ReadersManager.State) {
                when (state) {
                    is ReadersManager.State.NoUserProfile -> actionInternal(ReadersInfoLoader.Action.Internal.NoUserProfile)
                    is ReadersManager.State.Paused -> actionInternal(ReadersInfoLoader.Action.Internal.Loading)
                    is ReadersManager.State.Loading -> actionInternal(ReadersInfoLoader.Action.Internal.Loading)
                    is ReadersManager.State.Empty -> actionInternal(ReadersInfoLoader.Action.Internal.Empty)
                    is ReadersManager.State.HasReaders -> actionInternal(
                        ReadersInfoLoader.Action.Internal.Readers(state.readers)
                    )
                    else -> Unit
                }
            }
        }

    /**
     * Unlike the readers observer, it goes through action, so each availability change is posted
     * to eventsLoop again before being reduced. Checker states other than Available and
     * BluetoothDisabled are ignored.
     */
    private val readerConnectionAvailabilityObserver: StateObserver<ReaderConnectionAvailabilityChecker.State> =
        object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
            override fun onNext(state: ReaderConnectionAvailabilityChecker.State) {
                when (state) {
                    is ReaderConnectionAvailabilityChecker.State.Available -> action(ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable)
                    is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> action(ReadersInfoLoader.Action.Internal.BluetoothDisabled)
                    else -> Unit
                }
            }
        }

    /**
     * Created with mutate as the callback taking old and new state, so subscription changes and
     * forget side effects follow from state changes rather than from individual actions.
     */
    override val state = MutableState.create(initialState, this::mutate)

    /**
     * Reduces synchronously against the current state and logs the transition. An unexpected
     * action makes reduce throw IllegalTransitionException from inside the update.
     */
    private fun actionInternal(action: ReadersInfoLoader.Action) {
        state.update {
            reduce(it, action).also { newState ->
                Log.ReadersInfoLoader.d("State: $it -> $newState. Action: $action")
            }
        }
    }

    /**
     * Availability is watched in every active state, including BluetoothDisabled, so that
     * Available can move it back to Loading. Initial and Failed watch nothing.
     */
    private fun getListenToReaderConnectionAvailability(state: ReadersInfoLoader.State) = when (state) {
        is ReadersInfoLoader.State.Initial -> false
        is ReadersInfoLoader.State.BluetoothDisabled -> true
        is ReadersInfoLoader.State.Loading -> true
        is ReadersInfoLoader.State.Empty -> true
        is ReadersInfoLoader.State.Readers -> true
        is ReadersInfoLoader.State.Forgetting -> true
        is ReadersInfoLoader.State.Failed -> false
    }

    /**
     * Unlike availability, the readers manager is not watched while Bluetooth is disabled, so only
     * Initial, BluetoothDisabled and Failed return false.
     */
    private fun getListenToReadersManager(state: ReadersInfoLoader.State) = when (state) {
        is ReadersInfoLoader.State.Initial -> false
        is ReadersInfoLoader.State.BluetoothDisabled -> false
        is ReadersInfoLoader.State.Loading -> true
        is ReadersInfoLoader.State.Empty -> true
        is ReadersInfoLoader.State.Readers -> true
        is ReadersInfoLoader.State.Forgetting -> true
        is ReadersInfoLoader.State.Failed -> false
    }

    /**
     * The action is queued on eventsLoop, so a caller's Start, Stop or Forget is reduced later
     * rather than inside this call.
     */
    override fun action(action: ReadersInfoLoader.Action) = eventsLoop.post {
        actionInternal(action)
    }

    internal fun mutate(old: ReadersInfoLoader.State, newState: ReadersInfoLoader.State) {
        // Subscribes or unsubscribes only on an edge of the listen predicate. For example, Loading
        // to Readers keeps the existing subscription, Loading to BluetoothDisabled removes it, and
        // BluetoothDisabled to Loading adds it back.
        if (!getListenToReadersManager(old) && getListenToReadersManager(newState)) {
            readersManager.state.addObserver(readersManageObserver, eventsLoop)
        }
        if (getListenToReadersManager(old) && !getListenToReadersManager(newState)) {
            readersManager.state.removeObserver(readersManageObserver)
        }

        // Applies the same edge rule to availability; with no checker, this block is skipped
        // entirely.
        readerConnectionAvailabilityChecker?.let {
            if (!getListenToReaderConnectionAvailability(old) && getListenToReaderConnectionAvailability(newState)) {
                readerConnectionAvailabilityChecker.state.addObserver(
                    readerConnectionAvailabilityObserver,
                    eventsLoop
                )
            }
            if (getListenToReaderConnectionAvailability(old) && !getListenToReaderConnectionAvailability(newState)) {
                readerConnectionAvailabilityChecker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }


        // Forget side effects run only when entering Forgetting from Readers or BluetoothDisabled,
        // the only reducers that produce it. The subscription edges above have already been
        // applied by then.
        if (old is ReadersInfoLoader.State.Readers || old is ReadersInfoLoader.State.BluetoothDisabled) {
            (newState as? ReadersInfoLoader.State.Forgetting)?.let {
                // start forgetting when switching to this state
                readersManager.action(ReadersManager.Action.Forget(it.tag))
                // Both states already listen to availability, so the edge check above changes
                // nothing here.
                if (old is ReadersInfoLoader.State.BluetoothDisabled) {
                    // subscribe again so the current availability is reported to the new state
                    readerConnectionAvailabilityChecker?.let { checker ->
                        checker.state.removeObserver(readerConnectionAvailabilityObserver)
                        checker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
                    }
                }
            }
        }
    }

    /**
     * Extends AssertionError, so it escapes catch blocks that only handle Exception. Its message
     * names the action and the state it arrived in.
     */
    class IllegalTransitionException(state: ReadersInfoLoader.State, action: ReadersInfoLoader.Action) :
        AssertionError("Invalid action $action in state $state")

    /**
     * Dispatches on the concrete state to the overloads below. This when has no else, so adding a
     * State subtype needs a branch here, in both listen predicates and a new overload.
     */
    private fun reduce(current: ReadersInfoLoader.State, action: ReadersInfoLoader.Action): ReadersInfoLoader.State =
        when (current) {
            is ReadersInfoLoader.State.Initial -> reduce(current, action)
            is ReadersInfoLoader.State.BluetoothDisabled -> reduce(current, action)
            is ReadersInfoLoader.State.Loading -> reduce(current, action)
            is ReadersInfoLoader.State.Empty -> reduce(current, action)
            is ReadersInfoLoader.State.Readers -> reduce(current, action)
            is ReadersInfoLoader.State.Forgetting -> reduce(current, action)
            is ReadersInfoLoader.State.Failed -> reduce(current, action)
        }

    /**
     * Only Start and Stop are accepted before starting. Stop goes straight to Failed with
     * Cancelled, and any internal action throws.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Initial,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Start ->
            ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Keeps the last known readers so Forget still works while Bluetooth is off, and a fresh
     * readers list replaces them without leaving this state. Available returns to Loading rather
     * than to Readers.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.BluetoothDisabled,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable ->
            ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled ->
            current
        is ReadersInfoLoader.Action.Forget ->
            when {
                // A tag not in the list leaves the state unchanged. For example, with readers
                // tagged A and B, Forget(C) keeps the state and Forget(B) gives Forgetting(B, [A,
                // B]).
                current.readers.any { it.tag == action.tag } ->
                    ReadersInfoLoader.State.Forgetting(action.tag, current.readers)
                else ->
                    current
            }
        is ReadersInfoLoader.Action.Internal.Readers ->
            ReadersInfoLoader.State.BluetoothDisabled(action.readers)
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Repeated Loading and availability notices keep the state. Bluetooth being disabled before
     * any list arrives gives BluetoothDisabled with no readers, and Forget or Start here throws.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Loading,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty ->
            ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.NoUserProfile ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading,
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable ->
            current
        is ReadersInfoLoader.Action.Internal.Readers ->
            ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled ->
            ReadersInfoLoader.State.BluetoothDisabled()
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Forget is accepted and ignored because there is nothing to forget, while Start still throws.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Empty,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty,
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable, is ReadersInfoLoader.Action.Forget ->
            current
        is ReadersInfoLoader.Action.Internal.NoUserProfile ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading ->
            ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers ->
            ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled ->
            ReadersInfoLoader.State.BluetoothDisabled()
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Internal.Readers replaces the list wholesale. Bluetooth turning off carries the current
     * readers into BluetoothDisabled, so Forget can still match them.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Readers,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty ->
            ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.NoUserProfile ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading ->
            ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable ->
            current
        is ReadersInfoLoader.Action.Internal.Readers ->
            ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Forget ->
            when {
                current.readers.any { it.tag == action.tag } ->
                    ReadersInfoLoader.State.Forgetting(action.tag, current.readers)
                else ->
                    current
            }
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled ->
            ReadersInfoLoader.State.BluetoothDisabled(current.readers)
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Forgetting is left on the next readers list, Empty, Loading or NoUserProfile. A second
     * Forget while one is in flight throws.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Forgetting,
        action: ReadersInfoLoader.Action
    ): ReadersInfoLoader.State = when (action) {
        is ReadersInfoLoader.Action.Stop ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty ->
            ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.NoUserProfile ->
            ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.Loading ->
            ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers ->
            ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable ->
            current
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled ->
            ReadersInfoLoader.State.BluetoothDisabled(current.readers)
        else ->
            throw IllegalTransitionException(current, action)
    }

    /**
     * Failed absorbs every action, including Start, so a cancelled or unauthenticated loader
     * cannot be restarted. Because it listens to nothing, mutate drops both subscriptions on
     * entering it.
     */
    private fun reduce(
        current: ReadersInfoLoader.State.Failed,
        action: ReadersInfoLoader.Action,
    ): ReadersInfoLoader.State = when (action) {
        else -> current
    }
}
