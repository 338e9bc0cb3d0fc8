/*
 * Drives a serial link to a card reader as a state machine. Public commands and I/O events become
 * Action values posted to the events loop, where action() folds them through reduce() into a new
 * ReaderV1Transport.State, and mutate(), registered with the state holder, runs side effects for
 * each old-to-new transition. Entering Connecting starts a worker thread that opens the SPP
 * characteristic, reports Connected, streams every reader frame back as a Response, and finally
 * posts Disconnected. A request moves from Ready to Sent, then to Received, Timeout or NotSent,
 * then back to Ready, so only one request is in flight at a time; replies are matched by sequence
 * number under a three-second timeout keyed by tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.StreamableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.DeviceIsNotBondedException
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class ReaderV1TransportImpl(
    private val tag: String,
    private val loop: EventsLoop = EventsLoop.transport,
) : ReaderV1Transport {

    /**
     * Shared lock for post() and action(), so queueing and state updates from the worker thread,
     * timer callbacks and callers never interleave.
     */
    private val eventsGuard = Any()
    private val logger = Log.datecsReaderV1Transport.get(tag)

    /**
     * Starts Disconnected; mutate is registered here so every transition can trigger its side
     * effect: starting the worker, closing streams, writing, or scheduling timeouts.
     */
    private val _state: MutableState<ReaderV1Transport.State> =
        MutableState.create(ReaderV1Transport.State.Disconnected, ::mutate)

    override val state: State<ReaderV1Transport.State>
        get() = _state

    /**
     * Never changes state directly: each command becomes an Action queued on the loop, so it takes
     * effect after earlier actions. reduce then ignores a Connect when not Disconnected, and a
     * Send while Disconnecting or Disconnected.
     */
    override fun command(command: ReaderV1Transport.Command) {
        logger.d("Command: ${command.javaClass.simpleName}")

        when (command) {
            is ReaderV1Transport.Command.Connect ->
                Action.Connect(command.name, command.peripheral)

            is ReaderV1Transport.Command.Send ->
                Action.Request(command.command, command.hasResponse)

            is ReaderV1Transport.Command.Disconnect ->
                Action.Disconnect
        }.also { post(it) }
    }

    /**
     * Runs on the worker thread started when the state enters Connecting, and blocks for the life
     * of the connection. The stream loop runs only if both writer and reader were opened; a
     * missing or non-streamable characteristic or an open failure skips straight to posting
     * Disconnected.
     */
    private fun doReadData(peripheral: Peripheral) {
        logger.d("Starting reader thread")

        var writer: CharacteristicValueWriter? = null
        var reader: CroneCommandReaderV1? = null

        try {
            // Finds the service, then the characteristic, whose uuid equals SPP_UUID; a missing
            // level yields null, which fails the is-check below.
            val spp = peripheral.services
                .firstOrNull { it.uuid == SPP_UUID }
                ?.characteristics
                ?.firstOrNull { it.uuid == SPP_UUID }

            if (spp is StreamableCharacteristic && spp is WritableCharacteristic) {
                writer = spp.newWriter()
                reader = CroneCommandReaderV1(spp.newReader())
            }
        } catch (e: DeviceIsNotBondedException) {
            // Applied synchronously rather than posted, so the state is Invalid before the
            // Disconnected posted below; reduce turns NotPaired into Invalid only while Connecting.
            action(Action.NotPaired)
        } catch (e: SecurityException) {
            logger.e("BLUETOOTH_CONNECT permission is denied", e)
            // A writer opened before the failure is closed and cleared so the code below treats
            // the link as not established.
            writer?.close()
            writer = null
        } catch (e: IOException) {
            logger.e("Can't open SPP characteristic", e)
            writer?.close()
            writer = null
        }

        if (writer != null) {
            logger.d("Connection to SPP is established")

            if (reader != null) {
                // Connected only turns Connecting into Ready; when action() reports it cannot
                // proceed, for example because a Disconnect was reduced first, no state owns the
                // streams, so they are closed here.
                if (!action(Action.Connected(reader, writer))) {
                    logger.d("Reader is in wrong state. Closing SPP")
                    reader.close()
                    writer.close()
                    post(Action.Disconnected)
                    return
                }

                try {
                    // Reads frames until read() returns null, which ends the sequence, or throws.
                    // Each frame is passed through fixReaderResponse and queued as a Response in
                    // arrival order.
                    generateSequence { reader.read() }
                        .map { it.fixReaderResponse() }
                        .map { Action.Response(it) }
                        .forEach { post(it) }
                } catch (e: IOException) {
                    logger.e("Error reading data", e)
                }
            }
        }

        // Reached on every path except the early return above: no connection, end of stream or
        // read failure all bring the state machine back to Disconnected.
        post(Action.Disconnected)

        logger.d("Reader thread stopped")
    }

    /**
     * Side-effect half of the state machine, called with the previous and the new state. Follow-up
     * actions are posted rather than applied directly, so they are reduced only after the current
     * update completes.
     */
    internal fun mutate(old: ReaderV1Transport.State, state: ReaderV1Transport.State) {
        if (state is ReaderV1Transport.State.Connecting) {
            // Two Connecting states in a row would start a second worker thread on the same
            // peripheral, so that transition is rejected.
            if (old is ReaderV1Transport.State.Connecting)
                throw AssertionError("The state transition is not allowed")

            // The thread name combines the reader name and this instance's hashCode, so workers of
            // different transports can be told apart.
            MonitoredThreads.thread("${state.name}-${hashCode()}-worker") {
                doReadData(state.peripheral)
            }.start()

        } else if (state is ReaderV1Transport.State.Disconnecting || state is ReaderV1Transport.State.Disconnected) {

            when {
                // Leaving a state that still holds the streams closes both the reader and the
                // writer.
                old is TransportStateWithConnection -> {
                    old.reader.close()
                    old.writer.close()
                }

                else -> {
                    // do nothing
                }
            }
        } else when {
            state is ReaderV1Transport.State.Sent -> {
                when {
                    // Writing happens on a transition to Sent from Ready or from a Received with no
                    // command. A Sent reached from a Received with a pending command, as ListenFor
                    // produces, writes nothing and schedules no new timeout.
                    old is ReaderV1Transport.State.Ready ||
                        (old is ReaderV1Transport.State.Received && old.command == null) -> {
                        logger.d("App -> Reader ${state.command}")
                        try {
                            state.command.write(state.writer)

                            if (state.waitForResponse) {
                                // The timer is keyed by tag so the matching reply can cancel it.
                                // If it fires, reduce applies Timeout only while the same command
                                // instance is still Sent; otherwise it is ignored.
                                loop.schedule(tag, 3, TimeUnit.SECONDS) {
                                    post(Action.Timeout(state.command))
                                }
                            } else {
                                // With no reply expected, a Ready carrying this exact command
                                // instance returns Sent to Ready; reduce throws if that Ready
                                // arrives while a reply is awaited.
                                post(Action.Ready(state.command))
                            }

                        } catch (e: IOException) {
                            logger.e("Error sending data", e)
                            // RequestFail turns Sent into NotSent, and the NotSent branch below
                            // then posts the Ready that restores Ready.
                            post(Action.RequestFail)
                        }
                    }

                    else -> {
                        // do nothing
                    }
                }
            }

            // Decides what follows a received frame. An unsolicited frame or the matching reply
            // releases the transport, while an event arriving mid-request goes back to Sent
            // through ListenFor. Example: Sent with sequence 5 receives an event with sequence 9
            // and becomes Received(5, 9); ListenFor then restores Sent for command 5.
            state is ReaderV1Transport.State.Received -> {
                val sentCommand = state.command
                if (sentCommand == null) {
                    post(Action.Ready(state.response))
                } else if (sentCommand.sequence == state.response.sequence) {
                    // Matching reply: the pending three-second timer is cancelled before the
                    // transport returns to Ready.
                    loop.cancel(tag)
                    post(Action.Ready(state.response))
                } else {
                    post(Action.ListenFor(sentCommand, state.response))
                }
            }

            // Both failure states clear themselves with Ready(null); reduce accepts a Ready from
            // Timeout or NotSent whatever command it carries.
            state is ReaderV1Transport.State.Timeout || state is ReaderV1Transport.State.NotSent -> {
                post(Action.Ready(null))
            }

            else -> when {
                // Any other transition that drops the reader and writer without going through
                // Disconnecting or Disconnected would leave them open, so it is fatal.
                old is TransportStateWithConnection && state !is TransportStateWithConnection -> {
                    // If we are leaking state then the transport is broken
                    throw AssertionError("Leaked connection. $old -> $state")
                }

                else -> Unit
            }
        }
    }

    /**
     * Queues the action instead of applying it, so actions raised from mutate or the worker are
     * reduced later on the loop; the Boolean from action() is discarded here.
     */
    private fun post(action: Action) {
        synchronized(eventsGuard) {
            loop.post { this@ReaderV1TransportImpl.action(action) }
        }
    }

    // return true if can proceed
    private fun action(action: Action): Boolean {
        // Holding eventsGuard around the update means one reduce-and-mutate pass finishes before
        // another action can change the state.
        synchronized(eventsGuard) {
            return _state.update { state ->
                val nextState = reduce(state, action)
                logger.d("State: $state -> $nextState Action: $action")
                nextState
            }
        }
    }

    /**
     * Dispatches to the typed overloads below. Each returns the current state unchanged for a
     * stale action, and throws UnexpectedActionForState or AssertionError for combinations treated
     * as impossible.
     */
    internal fun reduce(
        current: ReaderV1Transport.State,
        action: Action
    ): ReaderV1Transport.State = when (action) {
        is Action.Connect -> reduce(current, action)
        is Action.Connected -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Response -> reduce(current, action)
        is Action.ListenFor -> reduce(current, action)
        is Action.Ready -> reduce(current, action)
        is Action.RequestFail -> reduce(current, action)
        is Action.Timeout -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.Disconnected -> reduce(current, action)
        is Action.NotPaired -> reduce(current, action)
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        connect: Action.Connect
    ): ReaderV1Transport.State = when {
        current is ReaderV1Transport.State.Disconnected ->
            ReaderV1Transport.State.Connecting(connect.name, connect.peripheral)

        else -> current
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        connected: Action.Connected
    ): ReaderV1Transport.State = when {
        current is ReaderV1Transport.State.Connecting ->
            ReaderV1Transport.State.Ready(connected.reader, connected.writer)

        else -> current
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        request: Action.Request
    ): ReaderV1Transport.State = when {
        // Normal path: the request is stored together with the streams, and mutate writes it on
        // this transition.
        current is ReaderV1Transport.State.Ready ->
            ReaderV1Transport.State.Sent(
                current.reader,
                current.writer,
                request.command,
                request.waitForResponse
            )

        // A request may follow a Received only if it holds an event and no outstanding command;
        // otherwise it would overlap a request still in flight.
        current is ReaderV1Transport.State.Received -> when {
            current.command != null || !current.response.isEvent -> throw UnexpectedActionForState(
                current,
                request
            )

            else ->
                ReaderV1Transport.State.Sent(
                    current.reader,
                    current.writer,
                    request.command,
                    request.waitForResponse
                )
        }

        // Requests arriving after a disconnect has begun are dropped silently.
        current is ReaderV1Transport.State.Disconnecting -> current
        current is ReaderV1Transport.State.Disconnected -> current

        else -> throw UnexpectedActionForState(current, request)
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        response: Action.Response
    ): ReaderV1Transport.State = when {
        // Frames queued by the worker before a disconnect may arrive once the streams are gone;
        // they are dropped.
        current !is TransportStateWithConnection ->
            current

        else -> {
            logger.d("App <- Reader ${response.command}")
            when {
                // While waiting, events and the reply with the same sequence are recorded. Other
                // non-event frames are dropped, for example a reply with sequence 4 while command
                // 5 is Sent.
                current is ReaderV1Transport.State.Sent -> when {
                    response.command.isEvent ->
                        ReaderV1Transport.State.Received(
                            current.reader,
                            current.writer,
                            if (current.waitForResponse) current.command else null,
                            response.command
                        )

                    response.command.sequence == current.command.sequence ->
                        ReaderV1Transport.State.Received(
                            current.reader,
                            current.writer,
                            current.command,
                            response.command
                        )

                    else -> current
                }

                current is ReaderV1Transport.State.Received -> {
                    val sentCommand = current.command

                    when {
                        // If the recorded response already matched the command, a new event clears
                        // the command so it counts as unsolicited; otherwise the command stays
                        // pending.
                        response.command.isEvent -> when {
                            sentCommand != null && sentCommand.sequence == current.response.sequence ->
                                ReaderV1Transport.State.Received(
                                    current.reader,
                                    current.writer,
                                    null,
                                    response.command
                                )

                            else ->
                                ReaderV1Transport.State.Received(
                                    current.reader,
                                    current.writer,
                                    sentCommand,
                                    response.command
                                )
                        }

                        // The awaited reply arriving after an event replaces the event but keeps
                        // the command, so mutate then cancels the timer.
                        sentCommand != null && sentCommand.sequence == response.command.sequence ->
                            ReaderV1Transport.State.Received(
                                current.reader,
                                current.writer,
                                sentCommand,
                                response.command
                            )

                        else -> current
                    }
                }

                current is ReaderV1Transport.State.NotSent -> when {
                    response.command.isEvent ->
                        ReaderV1Transport.State.Received(
                            current.reader,
                            current.writer,
                            null,
                            response.command
                        )

                    // A reply carrying the sequence of a command that failed to send moves the
                    // link to Disconnecting.
                    current.command.sequence == response.command.sequence ->
                        ReaderV1Transport.State.Disconnecting

                    else ->
                        current
                }

                // For the remaining states that hold streams, an event is accepted only in Ready
                // or Timeout; any other frame is dropped.
                response.command.isEvent -> when {
                    current is ReaderV1Transport.State.Ready || current is ReaderV1Transport.State.Timeout ->
                        ReaderV1Transport.State.Received(
                            current.reader,
                            current.writer,
                            null,
                            response.command
                        )

                    else -> throw UnexpectedActionForState(current, response)
                }

                else -> current
            }
        }
    }

    /**
     * Identity checks tie a Ready to the exact response or command object that produced it, so a
     * Ready queued for an older frame leaves a newer Received or Sent unchanged.
     */
    private fun reduce(
        current: ReaderV1Transport.State,
        ready: Action.Ready
    ): ReaderV1Transport.State = when {
        current is ReaderV1Transport.State.Timeout ->
            ReaderV1Transport.State.Ready(current.reader, current.writer)

        current is ReaderV1Transport.State.NotSent ->
            ReaderV1Transport.State.Ready(current.reader, current.writer)

        current is ReaderV1Transport.State.Received -> when {
            ready.command === current.response ->
                ReaderV1Transport.State.Ready(current.reader, current.writer)

            else -> current
        }

        // A Ready for the current command is legal only for a send that expects no reply;
        // otherwise only a reply, a timeout or a send failure may end Sent.
        current is ReaderV1Transport.State.Sent -> when {
            ready.command === current.command ->
                when {
                    !current.waitForResponse ->
                        ReaderV1Transport.State.Ready(current.reader, current.writer)

                    else -> throw UnexpectedActionForState(current, ready)
                }

            else -> current
        }

        current is ReaderV1Transport.State.Ready -> current
        current is ReaderV1Transport.State.Disconnecting -> current
        current is ReaderV1Transport.State.Disconnected -> current
        current is ReaderV1Transport.State.Invalid -> current

        else -> throw UnexpectedActionForState(current, ready)
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        lf: Action.ListenFor
    ): ReaderV1Transport.State = when {
        // Acts only while the state still holds the very response that produced this ListenFor,
        // restoring Sent with waitForResponse true for the original command.
        current is ReaderV1Transport.State.Received ->
            if (current.response === lf.response)
                ReaderV1Transport.State.Sent(current.reader, current.writer, lf.command, true)
            else
                current

        current is ReaderV1Transport.State.Timeout -> current
        current is ReaderV1Transport.State.Disconnecting -> current
        current is ReaderV1Transport.State.Disconnected -> current
        current is ReaderV1Transport.State.Invalid -> current

        else -> throw UnexpectedActionForState(current, lf)
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        fail: Action.RequestFail
    ): ReaderV1Transport.State = when {
        // Keeps the failed command so that a later frame with its sequence can be recognised in
        // NotSent.
        current is ReaderV1Transport.State.Sent ->
            ReaderV1Transport.State.NotSent(current.reader, current.writer, current.command)

        current is ReaderV1Transport.State.Disconnected -> current
        current is ReaderV1Transport.State.Disconnecting -> current
        current is ReaderV1Transport.State.Invalid -> current

        else -> throw UnexpectedActionForState(current, fail)
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        timeout: Action.Timeout
    ): ReaderV1Transport.State = when {
        // Comparing instances rather than sequence numbers means a timer left over from an earlier
        // request cannot expire a later one.
        current is ReaderV1Transport.State.Sent && current.command === timeout.command ->
            ReaderV1Transport.State.Timeout(current.reader, current.writer, current.command)

        current is ReaderV1Transport.State.Received && current.command === timeout.command &&
            timeout.command.sequence != current.response.sequence ->
            ReaderV1Transport.State.Timeout(current.reader, current.writer, timeout.command)

        else -> current
    }

    /**
     * Unconditional: the worker's exit wins from any state, and mutate closes any streams the old
     * state still held.
     */
    private fun reduce(
        current: ReaderV1Transport.State,
        disconnected: Action.Disconnected
    ) = ReaderV1Transport.State.Disconnected

    /**
     * A repeated Disconnect changes nothing; from any other state, including Connecting and
     * Invalid, it moves to Disconnecting.
     */
    private fun reduce(
        current: ReaderV1Transport.State,
        disconnect: Action.Disconnect
    ): ReaderV1Transport.State = when {
        current is ReaderV1Transport.State.Disconnecting -> current
        current == ReaderV1Transport.State.Disconnected -> current
        else -> ReaderV1Transport.State.Disconnecting
    }

    private fun reduce(
        current: ReaderV1Transport.State,
        paired: Action.NotPaired
    ): ReaderV1Transport.State = when {
        // Bonding failure is reported only by the worker during setup, while Connecting or, after
        // a Disconnect, Disconnecting; Invalid lasts until the Disconnected the worker posts right
        // after.
        current is ReaderV1Transport.State.Connecting -> ReaderV1Transport.State.Invalid
        current is ReaderV1Transport.State.Disconnecting -> current
        else -> throw UnexpectedActionForState(current, paired)
    }

    /**
     * Plain classes and objects rather than data classes, with toString overridden for the state
     * log; Connect prints only the peripheral address.
     */
    sealed class Action {
        class Connect(val name: String, val peripheral: Peripheral) : Action() {
            override fun toString() = "Connect(${peripheral.address})"
        }

        class Connected(val reader: CroneCommandReaderV1, val writer: CharacteristicValueWriter) :
            Action() {
            override fun toString() = "Connected"
        }

        class Request(val command: CroneCommand, val waitForResponse: Boolean) : Action() {
            override fun toString() = "Request($command)"
        }

        class Response(val command: CroneCommand) : Action() {
            override fun toString() = "Response($command)"
        }

        class Timeout(val command: CroneCommand) : Action() {
            override fun toString() = "Timeout($command)"
        }

        object RequestFail : Action() {
            override fun toString() = "RequestFail"
        }

        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() =
                "ListenFor($command, $response)"
        }

        class Ready(val command: CroneCommand?) : Action() {
            override fun toString() = "Ready($command)"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }

        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
    }

    /**
     * Extends AssertionError, so it is an Error and is not caught by handlers for Exception.
     */
    class UnexpectedActionForState(current: ReaderV1Transport.State, action: Action) :
        AssertionError("Action ${action.javaClass} is not supported in state $current")
}
