/*
 * Watches reader state streams for five specific reader models and logs an error carrying a
 * HealthMonitorException when a reader sleeps, disconnects or turns invalid while a transaction
 * step is running. register creates one ReaderStateObserver per tag and subscribes it to the
 * reader's state on the events loop, and forget drops and unsubscribes it. Each observer keeps a
 * small Initial or Running state that its reader state callback moves between.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

internal class ReaderTransactionMonitor(private val eventsLoop: EventsLoop) : ReaderStateManager {

    /**
     * Keyed by tag, and read or written only inside synchronized(this).
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     * Removal happens under the lock and unsubscribing after it; an unknown tag yields null, so
     * nothing is unregistered.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Readers of any other model get no observer, so a later forget for their tag finds
        // nothing.
        if (model != ReaderModel.DatecsV3 &&
            model != ReaderModel.DatecsV1 &&
            model != ReaderModel.DatecsV2 &&
            model != ReaderModel.DatecsTouchV1 &&
            model != ReaderModel.DatecsTerminal2
        ) return

        // The observer is built and stored under the lock, so a duplicate tag throws before
        // anything subscribes; subscribing to the reader happens after the lock is released.
        val observer = synchronized(this) {
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(model, reader).also {
                observers[tag] = it
            }
        }

        observer.register(eventsLoop)
    }

    internal class ReaderStateObserver(
        private val model: ReaderModel,
        private val reader: Reader,
        private val logger: Log = Log.get("ReaderTransactionMonitor")
    ) {
        private val exceptionTag: String = "DisconnectOnTx"

        private var state: State = State.Initial

        private fun onNotInTransaction() {
            state = State.Initial
        }

        private fun onPinEntrance() {
            state = State.Running("PinEntrance")
        }

        private fun onAuthorizing() {
            state = State.Running("Authorizing")
        }

        private fun onValidating() {
            state = State.Running("Validating")
        }

        private fun onDisconnected(readerState: String) {
            // The state is copied into a local so it can be smart-cast to Running and its step
            // read; for example Running("Authorizing") followed by Sleeping logs
            // "[model]Authorizing -> Sleeping".
            when (val state = state) {
                is State.Running -> {
                    logger.e(
                        message = "Reader disconnected during tx",
                        exception = HealthMonitorException(
                            tag = exceptionTag,
                            message = "[$model]${state.step} -> $readerState"
                        )
                    )
                }
                else -> {
                }
            }

            // Reset after every disconnect-like state, so a run of such states, e.g. Disconnecting
            // then Disconnected, logs only once.
            this.state = State.Initial
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(readerState: ReaderState) {
                // Cases match top to bottom: step states record the step, disconnect-like states
                // end it, InTransaction keeps the current step, and any other state clears it
                // without logging.
                when (readerState) {
                    is TransactionReaderStates.Authorizing -> onAuthorizing()
                    is TransactionReaderStates.PinEntrance -> onPinEntrance()
                    is TransactionReaderStates.Validating -> onValidating()
                    is ReaderState.Sleeping -> onDisconnected("Sleeping")
                    is ReaderState.Disconnected -> onDisconnected("Disconnected")
                    is ReaderState.Disconnecting -> onDisconnected("Disconnecting")
                    is ReaderState.Invalid -> onDisconnected("Invalid")
                    is ReaderState.FallingInSleep -> onDisconnected("FallingInSleep")
                    is ReaderState.InTransaction -> Unit
                    else -> onNotInTransaction()
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }
    }

    /**
     * Initial means no step is tracked; Running carries the step name, which is used only in the
     * logged message.
     */
    internal sealed class State {

        object Initial : State()

        class Running(val step: String) : State()
    }
}
