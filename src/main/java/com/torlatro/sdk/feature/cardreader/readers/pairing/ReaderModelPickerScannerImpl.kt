/*
 * Wraps a ReaderScanner for one reader model in a small picker state machine. start() builds a
 * fresh scanner through the factory and enters Scanning, and stop() returns to Initial. Every side
 * effect lives in mutate, the transition hook given to MutableState: entering Scanning subscribes
 * to the scanner and starts it, and leaving Scanning unsubscribes and stops it. While subscribed,
 * the scanner's device lists are copied into new Scanning states on the events loop. start only
 * succeeds from Initial, so calls must alternate start and stop.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

class ReaderModelPickerScannerImpl(
    override val readerModel: ReaderModel,
    private val eventsLoop: EventsLoop,
    private val readerScannerFactory: (readerModel: ReaderModel) -> ReaderScanner,
    initialState: ReaderModelPickerScanner.State = ReaderModelPickerScanner.State.Initial
) : ReaderModelPickerScanner {

    /**
     * mutate is passed as the hook, so each change reaches it with both the previous and the new
     * state, and the scanner lifecycle follows the transitions.
     */
    override val state = MutableState.create(initialState, ::mutate)

    private val readerScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(value: ReaderScanner.State) {
            // Only Scanning updates are copied, so other scanner states such as Done or Failed
            // leave the picker state untouched.
            if (value is ReaderScanner.State.Scanning) {
                state.update {
                    // A late scanner event after stop finds the picker in Initial and keeps it
                    // there, so it cannot bring back a stale device list.
                    when (it) {
                        is ReaderModelPickerScanner.State.Scanning ->
                            ReaderModelPickerScanner.State.Scanning(
                                it.model,
                                value.devices,
                                it.readerScanner
                            )
                        else -> it
                    }
                }
            }
        }
    }

    // Starts the reader scanner when entering Scanning and stops it when leaving
    private fun mutate(
        old: ReaderModelPickerScanner.State,
        value: ReaderModelPickerScanner.State
    ) {
        // A Scanning-to-Scanning update, such as a device refresh, matches neither branch below,
        // so the scanner is not restarted.
        val wasScanning = old is ReaderModelPickerScanner.State.Scanning

        if (!wasScanning && value is ReaderModelPickerScanner.State.Scanning) {

            // The observer is added before Start so that states the scanner publishes in response
            // to Start reach it.
            value.readerScanner.state.addObserver(readerScannerObserver, eventsLoop)

            value.readerScanner.action(ReaderScanner.Action.Start)
        }

        if (wasScanning && value !is ReaderModelPickerScanner.State.Scanning) {

            // The old state's scanner is used because the new state carries none.
            old.readerScanner.state.removeObserver(readerScannerObserver)

            old.readerScanner.action(ReaderScanner.Action.Stop)
        }
    }

    override fun start() {
        state.update {
            // A second start without a stop throws here instead of creating a second scanner.
            if (it !is ReaderModelPickerScanner.State.Initial) throw AssertionError("Should stop before starting again")
            // Each start gets a new scanner, and the device list stays empty until the observer
            // fills it.
            ReaderModelPickerScanner.State.Scanning(readerModel, emptyList(), readerScannerFactory(readerModel))
        }
    }

    /**
     * Calling stop from Initial goes Initial to Initial, which matches neither branch of mutate,
     * so nothing is stopped twice.
     */
    override fun stop() {
        state.update { ReaderModelPickerScanner.State.Initial }
    }
}
