/*
 * Starts reader reconfiguration by keeping one state-machine observer per reader tag, registered
 * and forgotten through the ReaderStateManager calls. Each ReaderStateObserver turns reader states
 * and network connectivity into actions, reduces them to a retry state, and reacts to transitions
 * in mutate. On a failed configuration it schedules a retry every 30 seconds and sends
 * SetNotConfigured to the reader when a retry begins. After ten retries it waits in WaitingReboot
 * until the reader disconnects or reports Configured. All timers share one tag per reader, so a
 * single cancel stops them.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class ReaderConfiguratorStarter(
    private val networkModule: NetworkModule,
    private val eventsLoop: EventsLoop
) : ReaderStateManager {
    /**
     * Guarded by the starter's own lock; keyed by reader tag, at most one observer per tag.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * Removal happens under the lock, but unregister runs outside it; an unknown tag removes
     * nothing and does nothing.
     */
    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    /**
     * A duplicate tag throws AssertionError before any observer is created, so the existing
     * registration stays untouched.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        val stateObserver: ReaderStateObserver
        synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }
            stateObserver = ReaderStateObserver(tag, reader, networkModule, eventsLoop)

            observers[tag] = stateObserver
        }
        // Runs outside the lock, so observer setup does not hold the starter's monitor.
        stateObserver.register()
    }

    internal class ReaderStateObserver(
        readerTag: String,
        private val reader: Reader,
        private val networkModule: NetworkModule,
        private val eventsLoop: EventsLoop
    ) {
        /**
         * Used as the events-loop timer tag, so cancel(tag) stops both the initial delay and every
         * repeat for this reader.
         */
        private val tag = "ReaderConfiguratorStarter$readerTag"

        private val scope =
            TorlatroScope.scope("ReaderStateObserver", dispatcher = eventsLoop.asDispatcher())

        internal sealed class Action {
            object ResetState : Action()
            object NotAvailableForRetry : Action()
            class AvailableForRetry(val error: ReaderConfigurator.Error) : Action()
            class Start(val errors: List<ReaderConfigurator.Error>) : Action()
        }

        /**
         * attempts counts retries already started and carries across NotAvailableForRetry,
         * AvailableForRetry and Retrying; only ResetState sets it back to zero.
         */
        internal sealed class State {
            object WaitingReboot : State()

            class NotAvailableForRetry(val attempts: Int) : State()
            class AvailableForRetry(
                val attempts: Int,
                val error: ReaderConfigurator.Error
            ) : State()

            class Retrying(val attempts: Int) : State()
        }

        /**
         * Starts at zero attempts; mutate receives the old and new state of each update.
         */
        private val state: MutableState<State> =
            MutableState.create(State.NotAvailableForRetry(0), this::mutate)

        /**
         * Failed offers a retry, Disconnected or Configured resets the counter, and any other
         * state withdraws a pending retry.
         */
        private val readerObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                when (readerState) {
                    is ReaderConfigurator.State.Failed ->
                        action(Action.AvailableForRetry(readerState.error))
                    is ReaderState.Disconnected,
                    is ReaderState.Configured ->
                        action(Action.ResetState)
                    else ->
                        action(Action.NotAvailableForRetry)
                }
            }
        }

        private var job: Job? = null

        private fun action(action: Action): Boolean {
            return state.update { reduce(it, action) }
        }

        /**
         * Applies the action, then schedules itself again under the same tag while repeat is
         * positive; it keeps repeating until the tag is cancelled.
         */
        private fun processAction(
            tag: String,
            event: Action,
            repeat: Long,
            timeUnit: TimeUnit
        ) {
            action(event)
            if (repeat > 0) {
                eventsLoop.schedule(tag, repeat, timeUnit) {
                    processAction(tag, event, repeat, timeUnit)
                }
            }
        }

        /**
         * Both Disconnected and Configured land here, and it is the only way out of WaitingReboot.
         */
        private fun reduce(
            current: State,
            action: Action.ResetState
        ) = State.NotAvailableForRetry(0)

        /**
         * The first run waits delay, and later runs repeat every repeat units through
         * processAction.
         */
        private fun schedule(
            tag: String,
            event: Action,
            delay: Long,
            repeat: Long,
            timeUnit: TimeUnit
        ) {
            eventsLoop.schedule(tag, delay, timeUnit) {
                processAction(tag, event, repeat, timeUnit)
            }
        }

        /**
         * Entering AvailableForRetry arms a Start carrying every error value after 30 s, then
         * every 30 s after that.
         */
        internal fun mutate(old: State, next: State) {
            if (!(old is State.AvailableForRetry) && next is State.AvailableForRetry) {
                schedule(
                    tag,
                    Action.Start(ReaderConfigurator.Error.values().toList()),
                    30,
                    30,
                    TimeUnit.SECONDS
                )
            }
            // Leaving AvailableForRetry, including into Retrying, cancels the pending timer so no
            // extra Start fires.
            if (old is State.AvailableForRetry && next !is State.AvailableForRetry) {
                eventsLoop.cancel(tag)
            }
            // The command is sent only on entry to Retrying, once per retry.
            if (!(old is State.Retrying) && next is State.Retrying) {
                reader.command(ReaderConfigurator.Command.SetNotConfigured)
            }
        }

        /**
         * Picks the typed overload from the action's runtime class; the when is exhaustive over
         * the sealed Action.
         */
        internal fun reduce(current: State, event: Action): State {
            return when (event) {
                is Action.NotAvailableForRetry -> reduce(current, event)
                is Action.AvailableForRetry -> reduce(current, event)
                is Action.Start -> reduce(current, event)
                is Action.ResetState -> reduce(current, event)
            }
        }

        fun register() {
            reader.state.addObserver(readerObserver, eventsLoop)
            job?.cancel()
            // Any emission other than Disconnected requests a Start limited to networkErrors, so a
            // failure is retried right away once the connection returns.
            job = networkModule.connected.onEach { state ->
                when (state) {
                    is Connection.Disconnected -> {
                    }
                    else -> action(Action.Start(networkErrors))
                }
            }.launchIn(scope)
        }

        /**
         * Stops reader updates, network collection and any scheduled retry for this reader.
         */
        fun unregister() {
            reader.state.removeObserver(readerObserver)
            job?.cancel()
            job = null
            eventsLoop.cancel(tag)
        }

        /**
         * Keeps the attempt count so a later failure does not restart the retry budget.
         */
        private fun reduce(current: State, action: Action.NotAvailableForRetry): State {
            return when (current) {
                is State.AvailableForRetry -> State.NotAvailableForRetry(current.attempts)
                is State.Retrying -> State.NotAvailableForRetry(current.attempts)
                is State.NotAvailableForRetry -> current
                is State.WaitingReboot -> current
            }
        }

        /**
         * An existing AvailableForRetry keeps its first error; a new error does not replace it.
         */
        private fun reduce(current: State, retry: Action.AvailableForRetry): State {
            return when (current) {
                is State.NotAvailableForRetry -> State.AvailableForRetry(current.attempts, retry.error)
                is State.Retrying -> State.AvailableForRetry(current.attempts, retry.error)
                is State.AvailableForRetry -> current
                is State.WaitingReboot -> current
            }
        }

        private fun reduce(current: State, start: Action.Start): State {
            return when (current) {
                is State.AvailableForRetry -> {
                    // The check uses the count before incrementing. For example, attempts 9 gives
                    // Retrying(10), and a later Start at 10 gives WaitingReboot.
                    if (current.attempts < 10) {

                        // Only an error listed in the Start triggers a retry. The network Start
                        // can therefore skip errors that are not in networkErrors.
                        if (start.errors.any { it == current.error }) {
                            State.Retrying(current.attempts + 1)
                        } else {
                            current
                        }
                    } else {
                        State.WaitingReboot
                    }
                }
                else -> current
            }
        }
    }
}
