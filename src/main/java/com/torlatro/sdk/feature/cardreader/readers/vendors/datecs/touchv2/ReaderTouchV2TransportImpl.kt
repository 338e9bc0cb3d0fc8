/*
 * Drives a pinpad reader connection as a state machine in which every change, whether asked for by
 * a caller or caused by the socket, becomes an Action queued on the event loop and run through
 * reduce under a lock. mutate is handed to MutableState.create and receives the old and new state;
 * it carries out the side effects, such as starting the reader thread, writing a command,
 * scheduling a timeout or closing the socket. Those side effects never set state directly; they
 * only post further actions, so every transition still passes through reduce. A worker thread
 * started on entering Connecting reads frames from the socket and posts each one as a Response
 * until reading ends, then posts Disconnected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.manager.transport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.fixReaderResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2.ReaderTouchV2Transport.State
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Callers drive it only through command and observe it through state; by default the shared
 * transport loop runs all actions.
 */
internal class ReaderTouchV2TransportImpl constructor(private val loop: EventsLoop = EventsLoop.transport, private val manager: PinpadManagerWrapperV2) :
    ReaderTouchV2Transport {

    /**
     * Lock shared by action and post so that reducing and queueing never interleave across the
     * loop and the reader thread.
     */
    private val eventsGuard = Any()
    private val logger = Log.datecsReaderTouchV2Transport
    /**
     * Starts in Disconnected, so a Connect is needed before any Request is accepted.
     */
    private val _state = MutableState.create<State>(State.Disconnected, ::mutate)
    override val state: com.torlatro.sdk.commons.state.State<State>
        get() = _state

    /**
     * Applies one action to the current state, logs the transition and returns what the state
     * update reports; doReadData uses that result to tell whether Connected was taken.
     */
    private fun action(action: Action): Boolean = synchronized(eventsGuard) {
        _state.update {
            reduce(it, action).also { next ->
                logger.d("State: ${it} -> ${next} Action: ${action}")
            }
        }
    }

    private fun doReadData() {
        logger.d("Starting reader thread")

        // Blocks the worker thread for up to 30 seconds; a null socket skips reading, logs, and
        // still posts Disconnected below.
        manager.openPinpad(30, TimeUnit.SECONDS)?.let { socket ->

            if (!action(Action.Connected(socket))) {

                // When the Connected action is refused, the fresh socket is closed here and the
                // thread returns without posting Disconnected.
                try {
                    socket.close()
                } catch (ignore: IOException) {
                }

                return
            }

            try {
                // The sequence stops when read returns null, and an IOException also ends reading;
                // every frame is passed through fixReaderResponse before it is queued.
                generateSequence { socket.read() }
                    .map { it.fixReaderResponse() }
                    .map { Action.Response(it) }
                    .forEach { post(it) }
            } catch (e: IOException) {
                logger.e("Error reading data", e)
            }
        } ?: logger.d("Could not open pinpad")

        // Posted however reading ended; reduce maps Disconnected to State.Disconnected from any
        // state, and mutate then closes the previous state's socket.
        post(Action.Disconnected)

        logger.d("Reader thread stopped")
    }

    private fun mutate(old: State, state: State) {

        when (state) {

            is State.Connecting -> {

                // The worker starts only when Connecting is entered from another state;
                // Connecting(false) to Connecting(true) is allowed, but repeating the same flag is
                // treated as a broken transition.
                if (old !is State.Connecting) {
                    MonitoredThreads.thread("touchV2-${hashCode()}-worker") { doReadData() }.start()
                } else if (old.needToDisconnect == state.needToDisconnect) throw AssertionError("The state transition is not allowed")

            }

            is State.Sent -> {

                // Only a Sent entered from Ready, or from a Received holding an idle event, writes.
                // The Sent that ListenFor re-enters from Received keeps waiting on the command
                // already written.
                if (old !is State.Ready && !(old is State.Received && old.command == null)) return

                logger.d("App -> Reader ${state.command}")

                try {

                    // A write failure jumps to the catch, posting RequestFail, so the state moves
                    // through NotSent and Ready(null) back to Ready.
                    state.command.write(state.socket)

                    // A send with no expected response posts Ready carrying this same command
                    // object, which reduce matches by identity to return to Ready.
                    if (!state.waitForResponse) {
                        post(Action.Ready(state.command))
                    } else if (state.timeout > 0) loop.schedule("TouchReaderV2TransportConnectionTimeout", state.timeout, TimeUnit.SECONDS) {
                        post(Action.Timeout(state.command))
                    }

                } catch (e: IOException) {
                    logger.e("Error sending data", e)
                    post(Action.RequestFail)
                }

            }

            is State.Received -> {

                // A null command marks an unsolicited event with nothing awaited, so the state
                // goes straight back to Ready.
                if (state.command == null) {
                    post(Action.Ready(state.response))
                } else {

                    // A matching sequence means this is the reply, so the timer is cancelled; for
                    // example, sent sequence 5 with response 5 ends the wait, while 7 posts
                    // ListenFor and waits again.
                    if (state.command.sequence == state.response.sequence) {
                        loop.cancel("TouchReaderV2TransportConnectionTimeout")
                        post(Action.Ready(state.response))
                    } else {
                        post(Action.ListenFor(state.command, state.response))
                    }

                }

            }

            is State.DroppingConnection -> post(Action.Disconnect)

            is State.Timeout,
            is State.NotSent -> post(Action.Ready(null))

            // Any drop from a connected state closes that state's socket; close errors are only
            // logged.
            State.Disconnecting,
            State.Disconnected -> {

                if (old is TouchV2TransportStateWithConnection) {

                    try {
                        old.socket.close()
                    } catch (e: IOException) {
                        logger.e("Can't close connection", e)
                    }

                }

            }

            else -> {

                // Every other transition must carry the socket forward, or it would stay open with
                // nothing left to close it.
                if (old is TouchV2TransportStateWithConnection && state !is TouchV2TransportStateWithConnection) {
                    throw AssertionError("Leaked connection. ${old} -> ${state}")
                }

            }

        }

    }

    /**
     * Only queues the action; reduce runs later on the loop thread, in posting order.
     */
    private fun post(action: Action): Unit = synchronized(eventsGuard) {
        loop.post { this.action(action) }
        Unit
    }

    /**
     * Connecting(true) means a Disconnect came in while connecting; a new Connect clears that
     * flag, so the pending connection is kept.
     */
    private fun reduce(current: State, action: Action.Connect): State = when (current) {
        State.Disconnected -> State.Connecting(false)
        is State.Connecting -> if (!current.needToDisconnect) current else State.Connecting(false)
        else -> current
    }

    /**
     * Each caller command becomes one queued action; nothing here runs synchronously.
     */
    override fun command(command: ReaderTouchV2Transport.Command) {
        logger.d("Command: ${command}")

        post(when (command) {
            is ReaderTouchV2Transport.Command.Connect -> Action.Connect
            is ReaderTouchV2Transport.Command.Send -> Action.Request(command.command, command.hasResponse, command.timeout)
            is ReaderTouchV2Transport.Command.Disconnect -> Action.Disconnect
        })

    }

    /**
     * Inputs to reduce; several carry the exact command or response object, which reduce compares
     * by identity to ignore stale actions.
     */
    internal sealed class Action {

        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object RequestFail : Action() {
            override fun toString() = "RequestFail"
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

        /**
         * Posted when a response in Received does not answer the awaited command; it re-enters
         * Sent only if the response is still the current one.
         */
        class ListenFor(val command: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString() = "ListenFor(${command}, ${response})"
        }

        class Timeout(val command: CroneCommand) : Action() {
            override fun toString() = "Timeout(${command})"
        }

        class Response(val command: CroneCommand) : Action() {
            override fun toString() = "Response(${command})"
        }

        class Connected(val socket: PinpadSocketV2) : Action() {
            override fun toString() = "Connected"
        }

        /**
         * Carries the object that ended the wait, or null after Timeout or NotSent.
         */
        class Ready(val command: CroneCommand?) : Action() {
            override fun toString() = "Ready(${command})"
        }

        class Request(val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : Action() {
            override fun toString() = "Request(${command}, ${waitForResponse}, ${timeout})"
        }

    }

    /**
     * Thrown by reduce for action and state pairs the protocol does not allow.
     */
    internal class UnexpectedActionForState(current: State, action: Action) : AssertionError("Action ${action} is not supported in state ${current}")

    /**
     * Exhaustive over the sealed Action, so a new action must get a case here.
     */
    internal fun reduce(current: State, action: Action): State = when (action) {
        is Action.Connect -> reduce(current, action)
        is Action.Connected -> reduce(current, action)
        is Action.Response -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.ListenFor -> reduce(current, action)
        is Action.Ready -> reduce(current, action)
        is Action.RequestFail -> reduce(current, action)
        is Action.Timeout -> reduce(current, action)
        is Action.Disconnect -> reduce(current, action)
        is Action.Disconnected -> reduce(current, action)
        is Action.NotPaired -> reduce(current, action)
    }

    /**
     * A Disconnect during connecting sets needToDisconnect, so the arriving socket goes to
     * DroppingConnection, whose mutate posts Disconnect and closes it.
     */
    private fun reduce(current: State, connected: Action.Connected) = when (current) {
        is State.Connecting -> if (!current.needToDisconnect) State.Ready(connected.socket) else State.DroppingConnection(connected.socket)
        else -> current
    }

    /**
     * Requests are accepted only in Ready or in a Received holding an idle event; callers must
     * wait for Ready before sending again, while requests during teardown are dropped.
     */
    private fun reduce(current: State, request: Action.Request): State = when (current) {
        is State.Ready -> State.Sent(current.socket, request.command, request.waitForResponse, request.timeout)
        is State.Received -> when {
            current.command != null -> throw UnexpectedActionForState(current, request)
            !current.response.isEvent -> throw UnexpectedActionForState(current, request)
            else -> State.Sent(current.socket, request.command, request.waitForResponse, request.timeout)
        }
        is State.Disconnecting -> current
        State.Disconnected -> current
        else -> throw UnexpectedActionForState(current, request)
    }

    private fun reduce(current: State, response: Action.Response): State {

        // Frames that arrive during teardown are dropped.
        if (current is State.Disconnecting || current is State.DroppingConnection) return current

        // Responses in Connecting, Disconnected or Invalid are treated as a broken invariant.
        if (current !is TouchV2TransportStateWithConnection) {
            throw AssertionError("Received command in unappropriated state")
        }

        logger.d("App <- Reader ${response.command}")

        return when (current) {

            is State.Sent -> when {
                // An event during a send keeps the command only when a reply is awaited, so a
                // non-waiting send returns to Ready through the event.
                response.command.isEvent -> State.Received(current.socket, if (current.waitForResponse) current.command else null, response.command)
                response.command.sequence == current.command.sequence -> State.Received(current.socket, current.command, response.command)
                else -> current
            }

            is State.Received -> when {
                // An event after the reply has already arrived drops the command; before the reply
                // arrives, the command stays awaited.
                response.command.isEvent -> if (current.command != null && current.command.sequence == current.response.sequence) State.Received(current.socket, null, response.command) else State.Received(current.socket, current.command, response.command)
                current.command != null && current.command.sequence == response.command.sequence -> State.Received(current.socket, current.command, response.command)
                else -> current
            }

            is State.NotSent -> when {
                response.command.isEvent -> State.Received(current.socket, null, response.command)
                // A reply to a command whose write failed leaves the link in an unknown state, so
                // the connection is torn down.
                current.command.sequence == response.command.sequence -> State.Disconnecting
                else -> current
            }

            else -> when {
                // Events arriving in Ready or Timeout are accepted with no command; any other
                // state not handled above throws.
                response.command.isEvent -> when (current) {
                    is State.Ready -> State.Received(current.socket, null, response.command)
                    is State.Timeout -> State.Received(current.socket, null, response.command)
                    else -> throw UnexpectedActionForState(current, response)
                }
                else -> current
            }

        }

    }

    /**
     * The identity checks discard a Ready from an earlier round that is still queued after the
     * state has moved on.
     */
    private fun reduce(current: State, ready: Action.Ready): State = when (current) {

        is State.Received -> if (ready.command === current.response) State.Ready(current.socket) else current

        is State.Timeout -> State.Ready(current.socket)

        is State.Sent -> if (ready.command === current.command) {
            // Only non-waiting sends post Ready with their command, so a Ready for a waiting send
            // breaks that rule.
            if (current.waitForResponse) throw UnexpectedActionForState(current, ready) else State.Ready(current.socket)
        } else current

        is State.NotSent -> State.Ready(current.socket)

        State.Disconnected -> current

        State.Invalid -> current

        is State.Ready -> current

        is State.Disconnecting -> current

        else -> throw UnexpectedActionForState(current, ready)
    }

    /**
     * The re-entered Sent has timeout 0, and mutate skips writing because the previous state is
     * Received with a command, so the original timer keeps running.
     */
    private fun reduce(current: State, lf: Action.ListenFor): State = when (current) {
        is State.Received -> if (current.response === lf.response) State.Sent(current.socket, lf.command, true, 0) else current
        is State.Timeout -> current
        is State.Disconnecting -> current
        State.Disconnected -> current
        State.Invalid -> current
        else -> throw UnexpectedActionForState(current, lf)
    }

    /**
     * Only a Sent can fail; NotSent keeps the command so a late reply to it can be recognised.
     */
    private fun reduce(current: State, fail: Action.RequestFail): State = when (current) {
        is State.Sent -> State.NotSent(current.socket, current.command)
        State.Disconnected -> current
        is State.Disconnecting -> current
        State.Invalid -> current
        else -> throw UnexpectedActionForState(current, fail)
    }

    /**
     * The reader thread has ended, so every state collapses to Disconnected.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, disconnected: Action.Disconnected) = State.Disconnected

    /**
     * In Received, the timeout counts only when the response held is not the reply; for example,
     * command sequence 5 with response 5 ignores it.
     */
    private fun reduce(current: State, timeout: Action.Timeout) = when (current) {
        is State.Sent -> if (current.command === timeout.command) State.Timeout(current.socket, current.command) else current
        is State.Received -> if (current.command === timeout.command && timeout.command.sequence != current.response.sequence) State.Timeout(current.socket, timeout.command) else current
        else -> current
    }

    /**
     * During Connecting the socket does not exist yet, so the request is only flagged and carried
     * out on Connected.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, disconnect: Action.Disconnect) = when (current) {
        is State.Disconnecting -> current
        State.Disconnected -> current
        is State.Connecting -> State.Connecting(true)
        else -> State.Disconnecting
    }

    /**
     * Valid only while connecting; it ends in Invalid, which ignores Ready, ListenFor and
     * RequestFail.
     */
    private fun reduce(current: State, paired: Action.NotPaired) = when (current) {
        is State.Connecting -> State.Invalid
        else -> throw UnexpectedActionForState(current, paired)
    }

}
