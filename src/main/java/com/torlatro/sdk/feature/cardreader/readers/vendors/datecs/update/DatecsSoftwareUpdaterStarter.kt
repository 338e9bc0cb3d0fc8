/*
 * Restarts a failed software update on Datecs card readers, one reader tag at a time. The starter
 * keeps one observer per registered tag in a map guarded by its own lock. Each observer watches
 * both the network state and the reader state on the events loop and mirrors them into two small
 * states. Whenever either input changes, it combines the latest reader state with the latest
 * network state. If the update has failed, it restarts it at once when online, or after a delay
 * when offline. Calls to register and forget must be paired for the same tag.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Network
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import java.util.concurrent.TimeUnit

internal class DatecsSoftwareUpdaterStarter(private val network: Network, private val eventsLoop: EventsLoop) : ReaderStateManager {
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock but unregistered outside it; an unknown tag yields null,
     * so nothing happens.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * Only the four Datecs models get an observer and other models are ignored. A tag already in
     * the map throws AssertionError, and the observers are hooked up only after the map holds
     * them.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) = when(model) {
        ReaderModel.DatecsV1,
        ReaderModel.DatecsV2,
        ReaderModel.DatecsTouchV1,
        ReaderModel.DatecsTerminal2 -> ReaderStateObserver(tag, reader, network, eventsLoop).also { observer ->
            synchronized(this) {
                if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
                observers[tag] = observer
            }
        }.register()
        else -> Unit
    }

    class ReaderStateObserver(tag: String, private val reader: Reader, private val network: Network, private val eventsLoop: EventsLoop) {
        /**
         * The task name is per tag, so cancelling or scheduling a restart for one reader never
         * touches another reader's pending restart.
         */
        private val restartTask = RESTART_UPDATE_TASK + tag
        private val networkState: MutableState<NetworkState> = MutableState.create(NetworkState.HasInternetConnection)
        private val readerState: MutableState<ReaderFailedState> = MutableState.create(ReaderFailedState.NotFailed)


        private val readerStateObserver = object : StateObserver<ReaderState> {
            // Reads the current network state inside its update and returns it unchanged, so the
            // reader state is recomputed with both values in hand.
            override fun onNext(state: ReaderState) = networkState.update { currentNetworkState ->
                readerState.update { _ ->
                    when (state) {
                        is UpdateReaderStates.Failed -> ReaderFailedState.Failed
                        else -> ReaderFailedState.NotFailed
                    }.also { updatedReaderState ->
                        onStateChanged(updatedReaderState, currentNetworkState)
                    }
                }
                currentNetworkState
            }
        }

        private val networkObserver = object : StateObserver<Network.State> {
            // Mirrors the reader observer with the roles swapped; an Unknown network state counts
            // as having no connection.
            override fun onNext(state: Network.State) = readerState.update { currentReaderState ->
                networkState.update { _ ->
                    when (state) {
                        is Network.State.Unknown,
                        is Network.State.Disconnected -> NetworkState.HasNoInternetConnection
                        is Network.State.Connected -> NetworkState.HasInternetConnection
                    }.also { updatedNetworkState ->
                        onStateChanged(currentReaderState, updatedNetworkState)
                    }
                }
                currentReaderState
            }
        }

        sealed class ReaderFailedState {
            object Failed : ReaderFailedState()
            object NotFailed : ReaderFailedState()
        }

        sealed class NetworkState {
            object HasInternetConnection : NetworkState()
            object HasNoInternetConnection : NetworkState()
        }

        internal fun onStateChanged(readerState: ReaderFailedState, networkState: NetworkState) {
            if (readerState !is ReaderFailedState.Failed) return

            // Cancelling first keeps at most one delayed restart per reader. For example, a
            // failure while offline schedules a restart in 15 seconds; a later connected event
            // cancels it and restarts at once.
            eventsLoop.cancel(restartTask)
            // Restart right away when online, otherwise retry the restart after a delay
            if (networkState is NetworkState.HasInternetConnection)
                reader.command(DatecsSoftwareUpdater.Command.Restart)
            else eventsLoop.schedule(restartTask, RESTART_UPDATE_SEC, TimeUnit.SECONDS) {
                reader.command(DatecsSoftwareUpdater.Command.Restart)
            }
        }

        fun register() {
            // Both observers are dispatched on the events loop.
            network.state.addObserver(networkObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            network.state.removeObserver(networkObserver)
            reader.state.removeObserver(readerStateObserver)
            eventsLoop.cancel(restartTask)
        }
    }
}

private const val RESTART_UPDATE_TASK = "RESTART_UPDATE_TASK_"
private const val RESTART_UPDATE_SEC = 15L
