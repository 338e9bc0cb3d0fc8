/*
 * Turns ReadersManager states into the AvailableReadersProvider state that payment code reads. map
 * sends every manager update through reduce inside state.update, and reduce derives its result
 * only from the manager state, ignoring the current value. For HasReaders, toAvailableReaders
 * filters the reader states and pairs each one with its observer's Reader to build AvailableReader
 * entries.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.feature.cardreader.payment.AvailableReader
import com.torlatro.sdk.feature.cardreader.payment.AvailableReadersProvider.State
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

internal class AvailableReadersHolderImpl : AvailableReadersHolder {

    /**
     * Stays Loading until the first map call.
     */
    override val state = MutableState.create<State>(State.Loading)

    /**
     * Drops disconnected readers that are disabled and connected readers in a transaction, keeps
     * every other state, then skips any reader whose tag has no observer in state.observers.
     * Example: an idle Connected reader, a Connected reader in a transaction and a Sleeping reader
     * give two entries.
     */
    private fun toAvailableReaders(state: ReadersManager.State.HasReaders): List<AvailableReader> {
        val readers = state.readers
            .filter {
                when (it) {
                    is CardReaderState.Disconnected -> !it.disabled
                    is CardReaderState.Connected -> !it.inTransaction
                    else -> true
                }
            }
            .mapNotNull { readerState ->
                val observer = state.observers[readerState.tag]
                val reader = observer?.reader

                if (reader != null) reader to readerState else null
            }

        return readers.map { readerWithState ->
            val reader = readerWithState.first
            // Only Connected readers report a real battery state and count as online. Others get
            // an Unknown battery and are online only when Sleeping, so an enabled Disconnected
            // reader is listed as offline.
            when (val readerState = readerWithState.second) {
                is CardReaderState.Connected -> {
                    AvailableReader(
                        tag = readerState.tag,
                        info = readerState.info,
                        batteryState = readerState.batteryState,
                        isOnline = true,
                        reader = reader,
                    )
                }
                else -> {
                    AvailableReader(
                        tag = readerState.tag,
                        info = readerState.info,
                        batteryState = ReaderBatteryState.Unknown,
                        isOnline = readerState is CardReaderState.Sleeping,
                        reader = reader,
                    )
                }
            }
        }
    }

    override fun map(state: ReadersManager.State) {
        this.state.update {
            reduce(it, state)
        }
    }

    internal fun reduce(current: State, managerState: ReadersManager.State): State {
        // Empty yields an empty reader list, which differs from NotInitialized for Initial and
        // Paused and from Loading for NoUserProfile and Loading.
        return when (managerState) {
            is ReadersManager.State.HasReaders -> {
                State.AvailableReaders(toAvailableReaders(managerState))
            }

            is ReadersManager.State.Empty -> {
                State.AvailableReaders(emptyList())
            }

            is ReadersManager.State.Initial -> {
                State.NotInitialized
            }

            is ReadersManager.State.Paused -> {
                State.NotInitialized
            }

            is ReadersManager.State.NoUserProfile -> {
                State.Loading
            }

            is ReadersManager.State.Loading -> {
                State.Loading
            }
        }
    }
}
