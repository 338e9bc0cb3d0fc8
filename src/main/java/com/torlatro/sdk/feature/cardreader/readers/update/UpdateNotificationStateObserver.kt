/*
 * Observes the readers manager on the events loop and reduces its state to at most one Updating
 * value. That value comes from the first connected reader whose update is in progress or
 * rebooting. Any other manager state, or no such reader, sets the value to null.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import kotlin.math.ceil

/**
 * Follows the paired readers and tells which one is having its firmware updated.
 */
internal class UpdateNotificationStateObserver(readersManager: ReadersManager, loop: EventsLoop) {

    /**
     * [progress] in percent, null while the reader restarts.
     */
    data class Updating(val tag: String, val progress: Int?)

    private val _state = MutableState.create<Updating?>(null)

    /**
     * The first paired reader being updated, or null.
     */
    val state: State<Updating?> = _state

    private val readersObserver = StateObserver<ReadersManager.State> { managerState ->
        val readers = (managerState as? ReadersManager.State.HasReaders)?.readers.orEmpty()
        // firstNotNullOfOrNull keeps list order, so when two readers are updating only the earlier
        // one is reported.
        _state.update { readers.firstNotNullOfOrNull { it.toUpdating() } }
    }

    init {
        readersManager.state.addObserver(readersObserver, loop)
    }

    /**
     * Progress is rounded up, so 41.2 becomes 42 and any value just above 0 shows at least 1.
     */
    private fun CardReaderState.toUpdating(): Updating? = when (val update = (this as? CardReaderState.Connected)?.updateState) {
        is ReaderSoftwareUpdateState.InProgress -> Updating(tag, ceil(update.progress).toInt())
        is ReaderSoftwareUpdateState.Rebooting -> Updating(tag, null)
        else -> null
    }
}
