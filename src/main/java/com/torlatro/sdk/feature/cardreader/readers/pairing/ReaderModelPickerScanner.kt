/*
 * Contract for a per-model device scanner: start and stop bracket scanning, and its observable
 * state reports devices detected for its readerModel.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface ReaderModelPickerScanner {
    val state: com.torlatro.sdk.commons.state.State<State>
    val readerModel: ReaderModel

    sealed class State {
        object Initial : State()
        /**
         * Carries the scanning model and its current detected devices, which the picker copies
         * into that model's entry.
         */
        class Scanning(val model: ReaderModel, val detected: List<Device>, val readerScanner: ReaderScanner) : State()
    }

    fun start()
    fun stop()
}
