/*
 * Combines two inputs into one availability state. A Bluetooth observer records whether Bluetooth
 * is disabled. A flow of readers-manager states, handed over later through
 * onReadersManagerStateReady, records whether any paired reader is connected. Both paths call
 * update(), which is the only writer of state. Until that flow arrives, readerConnected stays
 * false, so Bluetooth alone decides the result.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * A reader can be reached while Bluetooth is on, or while a paired reader is connected another
 * way (USB, dock) whatever Bluetooth does.
 */
internal class ReaderConnectionAvailabilityCheckerImpl(
    private val loop: EventsLoop,
    bluetooth: Bluetooth,
) : ReaderConnectionAvailabilityChecker {

    /**
     * Starts as Available, which matches both flags starting false; it changes only once the
     * Bluetooth observer reports Disabled.
     */
    override val state = MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.Available)

    private var bluetoothDisabled = false
    private var readerConnected = false

    private val bluetoothObserver = StateObserver<Bluetooth.State> {
        bluetoothDisabled = it is Bluetooth.State.Disabled
        update()
    }

    init {
        bluetooth.state.addObserver(bluetoothObserver, loop)
    }

    /**
     * Follows the paired readers from the moment the readers manager exists.
     */
    fun onReadersManagerStateReady(states: Flow<ReadersManager.State>) {
        // A manager state other than HasReaders counts as no reader connected. The collection runs
        // through the same events loop that the Bluetooth observer was registered on.
        states
            .onEach { managerState ->
                readerConnected = (managerState as? ReadersManager.State.HasReaders)?.readers.orEmpty()
                    .any { it is CardReaderState.Connected }
                update()
            }
            .launchIn(CoroutineScope(SupervisorJob() + loop.asDispatcher()))
    }

    private fun update() {
        state.update {
            // For example, Bluetooth disabled with a reader connected gives Available, and
            // Bluetooth disabled with no reader connected gives BluetoothDisabled.
            if (bluetoothDisabled && !readerConnected) ReaderConnectionAvailabilityChecker.State.BluetoothDisabled
            else ReaderConnectionAvailabilityChecker.State.Available
        }
    }
}
