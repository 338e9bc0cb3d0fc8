/*
 * Keeps a Datecs V3 card reader's state by reducing actions into a ReaderState held in a mutable
 * state. Connecting waits on the transport repository for the reader and stores its serial number.
 * It then starts three coroutines in the shared scope, for power-on state, reader events and
 * disconnection, and each of them posts actions back. Disconnecting cancels that scope, has the
 * repository drop the link and builds a fresh scope, so connectToTransport must run again after a
 * disconnect before anything is heard from the reader. Reader events are posted while holding
 * readerCommandsMutex.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DatecsReaderV3(
    private val ioDispatcher: CoroutineDispatcher,
    private val name: String,
    private val bluetoothAddress: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop,
    initialState: DatecsReader.State,
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    private val logger = Log.DatecsReaderV3.get(bluetoothAddress)
    /**
     * Source of sequence values for outgoing crone commands; each doSend takes the next one.
     */
    private val sequence = SequenceNumberImpl()
    private val _state: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state
    private val readerCommandsMutex = Mutex()

    override val activeTransportType: MutableStateFlow<TransportType?> = MutableStateFlow(null)
    /**
     * Stays empty until connectToTransport receives reader info, and every repository lookup here
     * is keyed on it.
     */
    override var serialNumber: String = ""
    private var userConfig: UserConfig? = null
    private var previousActiveTransportType: TransportType? = null
    /**
     * Replaced on every disconnect, and jobs launched into the old scope are cancelled along with
     * it.
     */
    private var scope: CoroutineScope = CoroutineScope(ioDispatcher + Job())

    /**
     * Applies reduce to the current state inside the update and logs the old state, the new state
     * and the action.
     */
    private fun action(action: Action) = _state.update {
        val new = reduce(it, action)
        logger.d("State: $it -> $new Action: $action")
        new
    }

    /**
     * Only caches the latest UserConfig into userConfig.
     */
    private val userConfigObserver: StateObserver<UserConfig> = StateObserver { userConfig = it }

    /**
     * Registers nothing: it only posts a DisconnectTransport action with the Initial reason.
     */
    private fun addTransportObserver() {
        post(Action.DisconnectTransport(ReaderDisconnectionReason.Initial))
    }

    private fun connectToTransport(isUpdatingReader: Boolean) {
        logger.d("Connecting to transport")
        // The transport state is updated before the launch, and the coroutine then suspends until
        // the repository reports the reader as connected.
        updateTransportState()
        scope.launch {
            val readerInfo = readerTransportRepository.waitUntilConnection(
                bluetoothAddress,
                name,
                ReaderModel.DatecsV3
            )
            // Set before the listeners start, because each of them looks up the repository by this
            // serial number.
            serialNumber = readerInfo.serialNumber
            logger.d("Serial number is fetched from reader: $serialNumber")
            listenPower()
            listenEvents()
            listenDisconnection()
        }
    }

    // Stops every running job, then recreates the scope so the reader can connect again
    private fun disconnectFromTransport(reason: ReaderDisconnectionReason) = runBlocking {
        // Waits for all listener jobs to finish, so none can post an action after the
        // DisconnectTransport below; runBlocking holds the calling thread until every step is
        // done.
        scope.coroutineContext.job.cancelAndJoin()
        // Uses the serial number from the last connection, which is still empty if no connection
        // ever completed.
        readerTransportRepository.disconnect(serialNumber, bluetoothAddress)
        activeTransportType.value = null
        post(Action.DisconnectTransport(reason))
        // A fresh scope is needed because the old Job is cancelled and cannot launch new
        // coroutines.
        scope = CoroutineScope(ioDispatcher + Job())
        Unit
    }

    private fun doSend(command: ReaderCommand) {
        // Each command gets the next sequence value before it is encoded as a crone command.
        val crone = command.toCroneCommand(sequence.nextValue(), true)
        sendCommandToTransport(crone)
    }

    /**
     * Only the states listed here count as not connected, so any State subtype left out of this
     * list is treated as connected.
     */
    private fun ReaderState.isConnected(): Boolean = when (this) {
        is State.Disconnecting -> false
        is State.Disconnected -> false
        is State.AttachedToTransport -> false
        is State.FallingInSleep -> false
        is State.Connecting -> false
        is State.Sleeping -> false
        is State.DeepSleep -> false
        is State.AwaitingAwake -> false
        else -> true
    }

    private fun listenDisconnection(): Job = scope.launch {
        // Suspends until the link drops; a returned transport type becomes LostConnection with
        // that type, and null becomes Initial.
        val lastActiveTransportType = readerTransportRepository.waitUntilDisconnection(serialNumber)
        logger.d("Reader is disconnected")
        post(
            Action.Disconnect(
                lastActiveTransportType?.let { ReaderDisconnectionReason.LostConnection(it) }
                    ?: ReaderDisconnectionReason.Initial
            )
        )
    }

    private fun listenEvents() {
        // If the repository returns no channel for this serial number, no event listener is
        // launched; each event is posted as a Response with no command.
        readerTransportRepository.events(serialNumber)?.receiveAsFlow()?.onEach {
            readerCommandsMutex.withLock { post(Action.Response(null, it)) }
        }?.launchIn(scope)
    }

    private fun listenPower() {
        readerTransportRepository
            .readerPowerOnState(serialNumber)
            .filterNotNull()
            .onEach {
                // Null power values were already filtered out, so this branch sees only true,
                // which posts Connected, or false, which posts AwaitingRx with an empty byte
                // array.
                when (it) {
                    true -> post(Action.Connected)
                    false -> post(Action.AwaitingRx(ByteArray(0)))
                }
            }
            .launchIn(scope = scope)
    }

    private fun onAutoConfirmCode(state: ReaderState, response: CroneCommand): ReaderState {
        // Only NonceShared reacts to the response: a status of 0 gives CheckValueConfirmed and any
        // other value, such as 1, gives PairingFailed.
        if (state !is State.NonceShared) return state
        return if (response.status != 0) State.PairingFailed else State.CheckValueConfirmed
    }

    /**
     * Rebuilds each of the five listed states with its stats copied to the new card presence and
     * every other field kept; all other states are returned unchanged.
     */
    private fun onCardPresented(state: ReaderState, startingOrStopping: CardPresenceState): ReaderState = when (state) {
        is State.Ready -> State.Ready(
            state.info,
            state.stats.copy(startingOrStopping),
            state.configuration
        )

        is State.WaitingForAmount -> State.WaitingForAmount(
            state.info,
            state.stats.copy(startingOrStopping),
            state.configuration
        )

        is State.TransactionInitializing -> State.TransactionInitializing(
            state.info,
            state.stats.copy(startingOrStopping),
            state.configuration,
            state.transaction,
            state.descriptors,
            state.context,
            state.command,
            state.scheduledFailure
        )

        is State.TransactionInitialized -> State.TransactionInitialized(
            state.info,
            state.stats.copy(startingOrStopping),
            state.configuration,
            state.transaction,
            state.descriptors,
            state.context
        )

        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            state.info,
            state.stats.copy(startingOrStopping),
            state.configuration,
            state.transaction,
            state.message,
            state.descriptors,
            state.context,
        )

        else -> state
    }

}
