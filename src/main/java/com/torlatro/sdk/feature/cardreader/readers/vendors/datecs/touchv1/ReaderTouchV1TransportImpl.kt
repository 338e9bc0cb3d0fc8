/*
 * Runs the connection to a Touch V1 card reader as a state machine over a pinpad socket. Caller
 * commands and frames read by a worker thread become Action values posted to the events loop. Each
 * action is reduced under a lock into a new State. The state listener then does the side effect:
 * it starts the worker, writes a command, schedules or cancels the timeout, or closes the socket.
 * Those side effects post further actions. The socket belongs to whichever connection-carrying
 * state holds it, and leaving those states closes it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class ReaderTouchV1TransportImpl(
    private val loop: EventsLoop = EventsLoop.transport,
    private val manager: PinpadManagerWrapper,
) : ReaderTouchV1Transport {

    /**
     * Lock shared by post and action, so enqueueing and reducing never interleave between the loop
     * thread and the worker thread, which calls action directly for Connected.
     */
    private val eventsGuard = Any()
    private val logger = Log.datecsReaderTouchV1Transport
    /**
     * The listener runs after each update with the old and new state. Its side effects only post
     * actions through the loop and never reduce inline, so no update is nested inside another.
     */
    private val _state = MutableState.create<ReaderTouchV1Transport.State>(ReaderTouchV1Transport.State.Disconnected) { old, state ->
        when (state) {
            is ReaderTouchV1Transport.State.Connecting -> when (old) {
                is ReaderTouchV1Transport.State.Connecting ->
                    if (old.needToDisconnect == state.needToDisconnect) throw AssertionError("The state transition is not allowed")
                else ->
                    MonitoredThreads.thread("touchV1-${hashCode()}-worker") {
                        // Only entering Connecting from another state starts a worker. Connecting
                        // to Connecting just flips needToDisconnect, and a repeat with the same
                        // flag fails the assertion above, so a second worker is never started.
                        doReadData()
                    }.start()
            }
            is ReaderTouchV1Transport.State.Disconnecting, is ReaderTouchV1Transport.State.Disconnected -> {
                // Leaving a connection-carrying state for Disconnecting or Disconnected closes its
                // socket. Close errors are only logged, so the transition still completes.
                if (old is TouchTransportStateWithConnection)
                    try {
                        old.socket.close()
                    } catch (e: IOException) {
                        logger.e("Can't close connection", e)
                    }
            }

            is ReaderTouchV1Transport.State.Sent -> when {
                old is ReaderTouchV1Transport.State.Ready ||
                    (old is ReaderTouchV1Transport.State.Received && old.command == null) -> {
                    // Writes happen only when the previous state was Ready, or Received holding an
                    // unsolicited event with no pending command. A Sent reached from
                    // Received through ListenFor is waiting on a command already written. A
                    // fire-and-forget command posts Ready with the same object, which
                    // reduce(Ready) matches by identity. A timeout of 0 or less schedules nothing
                    // and waits indefinitely; otherwise the timeout is in seconds.
                    logger.d("App -> Reader ${state.command}")
                    try {
                        state.command.write(state.socket)
                        when {
                            !state.waitForResponse -> post(Action.Ready(state.command))
                            state.timeout > 0 -> loop.schedule(
                                "TouchReaderV1TransportConnectionTimeout",
                                state.timeout,
                                TimeUnit.SECONDS
                            ) { post(Action.Timeout(state.command)) }
                        }
                    } catch (e: IOException) {
                        logger.e("Error sending data", e)
                        // A failed write posts RequestFail, turning Sent into NotSent, which this
                        // listener then maps straight back to Ready.
                        post(Action.RequestFail)
                    }
                }
                else -> {}
            }

            is ReaderTouchV1Transport.State.Received -> when {
                // With no pending command, the frame was unsolicited, so it goes straight to
                // Ready. If the sequence matches, the named timeout is cancelled. Otherwise an
                // event interrupted the wait, and ListenFor resumes it without cancelling that
                // timeout. For example, command 5 is pending and event 9 arrives: the state
                // becomes Sent(command 5) again with the original timeout still live.
                state.command == null -> post(Action.Ready(state.response))
                state.response.sequence == state.command.sequence -> {
                    loop.cancel("TouchReaderV1TransportConnectionTimeout")
                    post(Action.Ready(state.response))
                }
                else -> post(Action.ListenFor(state.command, state.response))
            }
            is ReaderTouchV1Transport.State.DroppingConnection -> {
                // The socket arrived after a disconnect was requested, so posting Disconnect moves
                // to Disconnecting, and that transition closes it.
                post(Action.Disconnect)
            }
            is ReaderTouchV1Transport.State.Timeout, is ReaderTouchV1Transport.State.NotSent -> post(Action.Ready(null))

            else -> if (old is TouchTransportStateWithConnection && state !is TouchTransportStateWithConnection)
                // Timeout and NotSent, handled above, post Ready(null), which their reducers
                // accept without matching. Any other transition that leaves a connection-carrying
                // state for one without a connection would abandon an open socket, so it fails the
                // assertion.
                throw AssertionError("Leaked connection. $old -> $state")
        }
    }

    override val state: com.torlatro.sdk.commons.state.State<ReaderTouchV1Transport.State>
        get() = _state

    /**
     * Worker body: it waits up to 30 seconds for the pinpad. If action returns false for
     * Connected, the socket is closed here and the thread exits without posting Disconnected.
     * Otherwise it reads until the socket yields null or throws.
     */
    private fun doReadData() {
        logger.d("Starting reader thread")
        val socket = manager.openPinpad(30, TimeUnit.SECONDS)
        if (socket != null) {
            if (!action(Action.Connected(socket))) {
                try {
                    socket.close()
                } catch (e: IOException) { /*pass*/
                }
                return
            }
            try {
                // Each frame passes through fixReaderResponse and is posted as a Response. The
                // generated sequence ends at the first null read.
                generateSequence { socket.read() }
                    .map { it.fixReaderResponse() }
                    .map { Action.Response(it) }
                    .forEach { post(it) }

            } catch (e: IOException) {
                logger.e("Error reading data", e)
            }
        } else {
            logger.d("Could not open pinpad")
        }
        // Posted after a failed open, the end of the stream or a read error. reduce(Disconnected)
        // accepts it in every state.
        post(Action.Disconnected)
        logger.d("Reader thread stopped")
    }

    /**
     * Only enqueues the action; reduction happens later on the loop thread, in posting order.
     */
    private fun post(action: Action) = synchronized(eventsGuard) {
        loop.post { this.action(action) }
    }

    /**
     * Exceptions thrown by reduce, such as UnexpectedActionForState, propagate out of update to
     * whoever called action.
     */
    private fun action(action: Action): Boolean = synchronized(eventsGuard) {
        _state.update {
            val state = reduce(it, action)
            logger.d("State: $it -> $state Action: $action")
            state
        }
    }

    /**
     * Public entry point. Send maps hasResponse to waitForResponse and carries the timeout in
     * seconds.
     */
    override fun command(command: ReaderTouchV1Transport.Command) {
        logger.d("Command: $command")
        val action = when (command) {
            is ReaderTouchV1Transport.Command.Connect -> Action.Connect
            is ReaderTouchV1Transport.Command.Send -> Action.Request(
                command.command,
                command.hasResponse,
                command.timeout
            )
            is ReaderTouchV1Transport.Command.Disconnect -> Action.Disconnect
        }
        post(action)
    }

    /**
     * Pure dispatch to a reducer per action type, apart from logging and throwing. It is internal,
     * so it can be driven directly without the loop.
     */
    internal fun reduce(current: ReaderTouchV1Transport.State, action: Action): ReaderTouchV1Transport.State =
        when (action) {
            is Action.Connect -> current.reduce(action)
            is Action.Connected -> current.reduce(action)
            is Action.NotPaired -> current.reduce(action)
            is Action.Disconnect -> current.reduce(action)
            is Action.Disconnected -> current.reduce(action)
            is Action.Request -> current.reduce(action)
            is Action.Response -> current.reduce(action)
            is Action.Ready -> current.reduce(action)
            is Action.RequestFail -> current.reduce(action)
            is Action.Timeout -> current.reduce(action)
            is Action.ListenFor -> current.reduce(action)
        }

    /**
     * From Connecting(true), a new Connect cancels the pending drop by returning
     * Connecting(false); the listener allows this because the flag differs. Connect does nothing
     * in connected states.
     */
    private fun ReaderTouchV1Transport.State.reduce(connect: Action.Connect): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Disconnected -> ReaderTouchV1Transport.State.Connecting(false)
            is ReaderTouchV1Transport.State.Connecting -> {
                if (needToDisconnect) ReaderTouchV1Transport.State.Connecting(false)
                else this
            }
            else -> this
        }

    /**
     * If Disconnect arrived during Connecting, the new socket goes to DroppingConnection so it
     * gets closed instead of used.
     */
    private fun ReaderTouchV1Transport.State.reduce(connected: Action.Connected): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Connecting -> {
                if (needToDisconnect) {
                    ReaderTouchV1Transport.State.DroppingConnection(connected.socket)
                } else {
                    ReaderTouchV1Transport.State.Ready(connected.socket)
                }
            }
            else -> this
        }

    /**
     * NotPaired is accepted only while connecting and leads to Invalid; in any other state it
     * throws.
     */
    private fun ReaderTouchV1Transport.State.reduce(paired: Action.NotPaired) =
        when (this) {
            is ReaderTouchV1Transport.State.Connecting -> ReaderTouchV1Transport.State.Invalid
            else -> throw UnexpectedActionForState(this, paired)
        }

    /**
     * Disconnect is idempotent once disconnecting or disconnected. While connecting it only marks
     * needToDisconnect, because there is no socket to close yet.
     */
    private fun ReaderTouchV1Transport.State.reduce(disconnect: Action.Disconnect): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Disconnecting -> this
            ReaderTouchV1Transport.State.Disconnected -> this
            is ReaderTouchV1Transport.State.Connecting -> ReaderTouchV1Transport.State.Connecting(true)
            else -> ReaderTouchV1Transport.State.Disconnecting
        }

    /**
     * Disconnected always wins, so the listener closes any socket the previous state still held.
     */
    private fun ReaderTouchV1Transport.State.reduce(disconnected: Action.Disconnected): ReaderTouchV1Transport.State =
        ReaderTouchV1Transport.State.Disconnected

    /**
     * A new Request is accepted only in Ready, or in Received for an unsolicited event (command
     * null). It is silently dropped while disconnecting, and otherwise it throws, so callers must
     * wait for Ready before sending again.
     */
    private fun ReaderTouchV1Transport.State.reduce(request: Action.Request): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Ready ->
                ReaderTouchV1Transport.State.Sent(socket, request.command, request.waitForResponse, request.timeout)
            is ReaderTouchV1Transport.State.Received -> {
                if (command == null && response.isEvent)
                    ReaderTouchV1Transport.State.Sent(socket, request.command, request.waitForResponse, request.timeout)
                else
                    throw UnexpectedActionForState(this, request)
            }
            is ReaderTouchV1Transport.State.Disconnected, is ReaderTouchV1Transport.State.Disconnecting, -> this
            else -> throw UnexpectedActionForState(this, request)
        }

    /**
     * Frames are ignored while a socket is being closed. Reaching the final else means a frame
     * came before any connection existed.
     */
    private fun ReaderTouchV1Transport.State.reduce(response: Action.Response): ReaderTouchV1Transport.State = when (this) {
        is ReaderTouchV1Transport.State.Disconnecting, is ReaderTouchV1Transport.State.DroppingConnection -> this
        is TouchTransportStateWithConnection -> {
            logger.d("App <- Reader ${response.command}")
            // In Sent, a frame is accepted if it is an event or matches the sequence; for example,
            // waiting on sequence 3, a reply with sequence 2 is ignored as stale. In NotSent, an
            // event is taken as unsolicited, while a reply matching the failed command leads to
            // Disconnecting.
            when (this) {
                is ReaderTouchV1Transport.State.Sent ->
                    if (response.command.isEvent || response.command.sequence == command.sequence) {
                        ReaderTouchV1Transport.State.Received(socket, if (waitForResponse || !response.command.isEvent) this.command else null, response.command)
                    } else {
                        this
                    }
                is ReaderTouchV1Transport.State.Received -> if (response.command.isEvent) {
                    // If the held response already answered the command, the new event is treated
                    // as unsolicited (command null). Otherwise the command stays pending alongside
                    // the event.
                    if (command != null && command.sequence == this.response.sequence) {
                        ReaderTouchV1Transport.State.Received(socket, null, response.command)
                    } else {
                        ReaderTouchV1Transport.State.Received(socket, command, response.command)
                    }
                } else {
                    // A non-event replaces the held response only if it matches the pending
                    // command's sequence.
                    if (command != null && command.sequence == response.command.sequence) {
                        ReaderTouchV1Transport.State.Received(socket, command, response.command)
                    } else {
                        this
                    }
                }
                is ReaderTouchV1Transport.State.NotSent ->
                    if (response.command.isEvent) ReaderTouchV1Transport.State.Received(socket, null, response.command)
                    else if (command.sequence == response.command.sequence) ReaderTouchV1Transport.State.Disconnecting
                    else this
                else -> if (response.command.isEvent) {
                    // Outside Sent, Received and NotSent, events are valid only in Ready;
                    // non-events there are dropped.
                    if (this !is ReaderTouchV1Transport.State.Ready && this !is ReaderTouchV1Transport.State.Timeout) {
                        throw UnexpectedActionForState(this, response)
                    } else {
                        ReaderTouchV1Transport.State.Received(socket, null, response.command)
                    }
                } else {
                    this
                }
            }
        }
        else -> {
            throw AssertionError("Received command in unappropriated state")
        }
    }

    /**
     * Ready returns to Ready(socket) only when it carries the very object held by the state. This
     * identity check makes a late Ready from an earlier cycle harmless.
     */
    private fun ReaderTouchV1Transport.State.reduce(ready: Action.Ready): ReaderTouchV1Transport.State = when (this) {
        is ReaderTouchV1Transport.State.Timeout -> ReaderTouchV1Transport.State.Ready(socket)
        is ReaderTouchV1Transport.State.NotSent -> ReaderTouchV1Transport.State.Ready(socket)
        is ReaderTouchV1Transport.State.Received -> if (ready.command === response) ReaderTouchV1Transport.State.Ready(socket) else this
        is ReaderTouchV1Transport.State.Sent ->
            if (ready.command === command)
                if (waitForResponse) {
                    // A Ready for a command that waits for a response cannot legitimately arrive
                    // while it is still Sent.
                    throw UnexpectedActionForState(this, ready)
                } else {
                    ReaderTouchV1Transport.State.Ready(socket)
                }
            else this
        is ReaderTouchV1Transport.State.Ready, is ReaderTouchV1Transport.State.Disconnecting, is ReaderTouchV1Transport.State.Disconnected, is ReaderTouchV1Transport.State.Invalid -> this
        else -> throw UnexpectedActionForState(this, ready)
    }

    /**
     * NotSent keeps the command so a late reply can still be matched by sequence.
     */
    private fun ReaderTouchV1Transport.State.reduce(fail: Action.RequestFail): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Sent -> ReaderTouchV1Transport.State.NotSent(socket, command)
            is ReaderTouchV1Transport.State.Disconnected, is ReaderTouchV1Transport.State.Disconnecting, is ReaderTouchV1Transport.State.Invalid -> this
            else -> throw UnexpectedActionForState(this, fail)
        }

    /**
     * The timeout applies only if the same command object is still Sent. Once a reply has moved
     * the state on, the timeout is ignored.
     */
    private fun ReaderTouchV1Transport.State.reduce(timeout: Action.Timeout): ReaderTouchV1Transport.State =
        when (this) {
            is ReaderTouchV1Transport.State.Sent ->
                if (command === timeout.command) ReaderTouchV1Transport.State.Timeout(
                    socket,
                    command
                ) else this
            is ReaderTouchV1Transport.State.Received ->
                if (command === timeout.command && timeout.command.sequence != response.sequence)
                    ReaderTouchV1Transport.State.Timeout(socket, timeout.command)
                else this
            else -> this
        }

    /**
     * The resumed wait uses timeout 0, so the listener schedules no second timer. It applies only
     * if the Received response is still the one that triggered it.
     */
    private fun ReaderTouchV1Transport.State.reduce(lf: Action.ListenFor): ReaderTouchV1Transport.State {
        return when (this) {
            is ReaderTouchV1Transport.State.Received -> {
                if (response === lf.response) {
                    ReaderTouchV1Transport.State.Sent(this.socket, lf.command, true, 0)
                } else {
                    this
                }
            }
            is ReaderTouchV1Transport.State.Timeout,
            is ReaderTouchV1Transport.State.Disconnected,
            is ReaderTouchV1Transport.State.Disconnecting,
            is ReaderTouchV1Transport.State.Invalid
            -> this
            else -> throw UnexpectedActionForState(this, lf)
        }
    }

    /**
     * Extends AssertionError, so it is an Error and passes through catch blocks for Exception.
     */
    class UnexpectedActionForState(current: ReaderTouchV1Transport.State, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * Inputs to reduce. The toString overrides keep state logs short, and Connected leaves out its
     * socket.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }
        class Connected(val socket: PinpadSocket) : Action() {
            override fun toString() = "Connected"
        }
        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
        class Request(val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : Action() {
            override fun toString() = "Request($command, $waitForResponse, $timeout)"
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
            override fun toString() = "ListenFor($command, $response)"
        }
        /**
         * Holds the command or response to match by identity, or null after Timeout or NotSent,
         * where no match is needed.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString() = "Ready($command)"
        }
        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }
        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }
    }
}
