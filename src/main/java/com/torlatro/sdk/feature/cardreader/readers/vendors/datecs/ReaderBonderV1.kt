/*
 * Drives pairing of a Datecs card reader through a state machine: it bonds over Bluetooth,
 * connects, fetches the reader info and then hands the reader to the manager to save. Public
 * actions are posted onto the events loop. Reader state changes and the bond result call the
 * internal action directly. In each case, reduce picks the next state and mutate runs the side
 * effects of entering or leaving a state. Every internal state is mapped to a coarser public state
 * that callers observe.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Action.Start
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder.Action.Stop
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.Action.Connected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.Action.ConnectionFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.Action.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Bonding
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Connecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Done
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Failed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.FetchingInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderBonderV1.State.Initial
import java.util.concurrent.TimeUnit

internal class ReaderBonderV1(
    private val bluetooth: Bluetooth,
    private val manager: ReadersManager,
    private val eventsLoop: EventsLoop,
    initialState: State,
    private val monitoredThreads: MonitoredThreads,
) : ReaderBonder {
    /**
     * Convenience constructor that starts in Initial for the given peripheral and name, using the
     * shared readers events loop and MonitoredThreads.
     */
    constructor(
        bluetooth: Bluetooth,
        peripheral: Peripheral,
        name: String,
        manager: ReadersManager,
    ) : this(
        bluetooth,
        manager,
        EventsLoop.readers,
        State.Initial(peripheral, name),
        MonitoredThreads
    )

    /**
     * Public state seen by callers. Only mutate writes it, mapping each internal state through
     * toReaderBonderState, so Bonding, Connecting and FetchingInfo all show as Connecting.
     */
    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    /**
     * Turns reader state changes into bonder actions while the bonder holds a reader. It is added
     * on entering Connecting and removed on leaving the reader-holding states. Reader states other
     * than these four are ignored.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        override fun onNext(readerState: ReaderState) {
            when {
                readerState is DatecsReader.State.Unknown -> action(Connected)
                readerState is DatecsReader.State.NotConfigured -> action(ReaderInfo(readerState.info))
                readerState is DatecsReader.State.Disconnected || readerState is DatecsReader.State.Invalid -> action(
                    ConnectionFailed
                )
            }
        }
    }

    /**
     * Blocks for up to 15 seconds, so it runs on the thread started in mutate rather than on the
     * events loop. Any result other than BondResult.Failed leads on to Connecting.
     */
    private fun doBond(peripheral: Peripheral) {
        val result = bluetooth.bondWith(peripheral, 15, TimeUnit.SECONDS)
        action(Action.BondingResult(result))
    }

    /**
     * Internal pairing steps. In the later states, the tag is the peripheral address, set when
     * bonding succeeds.
     */
    internal sealed class State {
        class Initial(val peripheral: Peripheral, val name: String) : State() {
            override fun toString() = "Initial(${peripheral.address})"
        }

        class Bonding(val peripheral: Peripheral, val name: String) : State() {
            override fun toString() = "Bonding(${peripheral.address})"
        }

        class Connecting(
            val tag: String,
            override val reader: DatecsReader,
        ) : StateWithReader, State() {
            override fun toString() = "Connecting($tag)"
        }

        class FetchingInfo(
            val tag: String,
            override val reader: DatecsReader,
        ) : StateWithReader, State() {
            override fun toString() = "FetchingInfo($tag)"
        }

        class Done(val tag: String, val reader: Reader, val info: CardReaderInfo) : State() {
            override fun toString() = "Done($tag)"
        }

        class Failed(val error: ReaderBonder.Error) : State() {
            override fun toString() = "Failed($error)"
        }
    }

    /**
     * Marks states that own a reader whose state is observed. Leaving such a state for one without
     * a reader removes the observer.
     */
    interface StateWithReader {
        val reader: DatecsReader
    }

    /**
     * Inputs to reduce: wrapped public actions, the bond result, and events derived from the
     * reader's state.
     */
    sealed class Action {
        class ReaderBonderAction(val action: ReaderBonder.Action) : Action() {
            override fun toString() = "ReaderAction[$action]"
        }

        class BondingResult(val result: BondResult) : Action() {
            override fun toString() = "BondingResult[$result]"
        }

        object Connected : Action() {
            override fun toString() = "Connected"
        }

        object ConnectionFailed : Action() {
            override fun toString() = "ConnectionFailed"
        }

        class ReaderInfo(val info: CardReaderInfo) : Action() {
            override fun toString() = "ReaderInfo[${info.name}]"
        }
    }

    /**
     * Only posts, so the transition happens later on the events loop rather than on the caller's
     * thread.
     */
    override fun action(action: ReaderBonder.Action) = post(Action.ReaderBonderAction(action))

    /**
     * mutate is given as the callback receiving current and next state. It relies on state and
     * readerStateObserver, which are declared above.
     */
    private val _state =
        MutableState.create<State>(initialState, ::mutate)

    private fun post(action: Action) {
        eventsLoop.post { action(action) }
    }

    /**
     * Compares old and new state so each effect fires only on entering or leaving a state. For
     * example, Bonding to Connecting adds the observer and sends Connect. Connecting to
     * FetchingInfo keeps the observer, since both hold a reader. Moving to Done or Failed from a
     * reader state removes it.
     */
    internal fun mutate(current: State, next: State) {
        if (current !is Bonding && next is Bonding) {
            // The thread name carries the peripheral address. The thread reports back by calling
            // action with the bond result.
            monitoredThreads.thread("reader-bonder-${next.peripheral.address}") {
                doBond(next.peripheral)
            }.start()
        }
        if (current !is Connecting && next is Connecting) {
            // The observer is added before Connect is sent, so state changes caused by the connect
            // reach it.
            next.reader.state.addObserver(readerStateObserver, eventsLoop)
            next.reader.command(ManagerReaderCommand.Connect)
        }
        if (current !is FetchingInfo && next is FetchingInfo) {
            next.reader.command(ManagerReaderCommand.GetInfo)
        }
        if (current !is Done && next is Done) {
            // Hands the tag, info and reader to the manager for saving, once per entry into Done.
            manager.action(ReadersManager.Action.Save(next.tag, next.info, next.reader))
        }
        if (current is StateWithReader && next !is StateWithReader) {
            current.reader.state.removeObserver(readerStateObserver)
            // A failure disconnects the reader that was told to connect; Done leaves it to the manager.
            if (next is Failed) current.reader.command(ManagerReaderCommand.Disconnect)
        }

        // The public state is updated last, after the side effects of the transition.
        state.update { next.toReaderBonderState() }
    }

    /**
     * Dispatches to the overload for the current state's type. The when is exhaustive over the
     * sealed State.
     */
    internal fun reduce(current: State, action: Action): State {
        return when (current) {
            is Initial -> reduce(current, action)
            is Bonding -> reduce(current, action)
            is Connecting -> reduce(current, action)
            is FetchingInfo -> reduce(current, action)
            is Failed -> reduce(current, action)
            is Done -> reduce(current, action)
        }
    }

    /**
     * Applies an action through reduce and logs each transition. An action the current state does
     * not accept throws UnexpectedActionForState from inside the update.
     */
    private fun action(action: Action) {
        _state.update { current ->
            val new = reduce(current, action).also {
                Log.DatecsV1Bonder.d("State: $current -> $it. Action: $action")
            }

            new
        }
    }

    /**
     * Only Start and Stop are accepted here. Start moves to Bonding, which, through mutate, begins
     * the bond.
     */
    private fun reduce(current: Initial, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> when (action.action) {
                is Start -> Bonding(current.peripheral, current.name)
                is Stop -> Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnexpectedActionForState(current, action)
            }
            else -> throw UnexpectedActionForState(current, action)
        }
    }

    /**
     * Only Stop or the bond result are accepted while bonding.
     */
    private fun reduce(current: Bonding, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> when (action.action) {
                is Stop -> Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnexpectedActionForState(current, action)
            }
            is Action.BondingResult -> when (action.result) {
                // Only Failed ends pairing. Any other result builds a V1 reader and moves to
                // Connecting, tagged with the peripheral address.
                BondResult.Failed -> Failed(ReaderBonder.Error.Failed)
                else -> {
                    val reader = DatecsReaderV1(current.peripheral, current.name)
                    Connecting(current.peripheral.address, reader)
                }
            }
            else -> throw UnexpectedActionForState(current, action)
        }
    }

    /**
     * Stop cancels; reader events move on to FetchingInfo or fail.
     */
    private fun reduce(current: Connecting, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> when (action.action) {
                is Stop -> Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnexpectedActionForState(current, action)
            }
            // The reader reported Unknown, which counts as connected, so ask it for info next.
            Connected -> {
                FetchingInfo(current.tag, current.reader)
            }
            // The reader reported Disconnected or Invalid.
            ConnectionFailed -> {
                Failed(ReaderBonder.Error.TransportError)
            }
            else -> throw UnexpectedActionForState(current, action)
        }
    }

    /**
     * Waits for the reader's info. A Connected arriving here throws.
     */
    private fun reduce(current: FetchingInfo, action: Action): State {
        return when (action) {
            is Action.ReaderBonderAction -> when (action.action) {
                is Stop -> Failed(ReaderBonder.Error.Cancelled)
                else -> throw UnexpectedActionForState(current, action)
            }
            is Action.ReaderInfo -> {
                // The reader reported NotConfigured with its info. Done triggers the save in
                // mutate.
                Done(current.tag, current.reader, action.info)
            }
            // A disconnect while fetching info fails the same way as during connect.
            ConnectionFailed -> {
                Failed(ReaderBonder.Error.TransportError)
            }
            else -> throw UnexpectedActionForState(current, action)
        }
    }

    /**
     * Terminal state: further actions, including Stop, are ignored rather than thrown.
     */
    @Suppress("unused_parameter")
    private fun reduce(current: Failed, action: Action): State = current

    /**
     * Terminal state: the reader is already handed to the manager, so later actions leave it
     * unchanged.
     */
    @Suppress("unused_parameter")
    private fun reduce(current: Done, action: Action): State = current

    /**
     * Subclasses AssertionError, so it is an Error rather than an Exception.
     */
    internal class UnexpectedActionForState(state: State, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Collapses the three in-progress states into Connecting. Only Done and Failed carry data out.
     */
    private fun State.toReaderBonderState() = when (this) {
        is Initial -> ReaderBonder.State.Initial
        is Bonding -> ReaderBonder.State.Connecting
        is Connecting -> ReaderBonder.State.Connecting
        is FetchingInfo -> ReaderBonder.State.Connecting
        is Done -> ReaderBonder.State.Done(tag, info)
        is Failed -> ReaderBonder.State.Failed(error)
    }
}

/**
 * Lazily created logger tagged DatecsV1Bonder, used to trace transitions.
 */
val Log.Companion.DatecsV1Bonder: Log by lazy { Log.get("DatecsV1Bonder") }
