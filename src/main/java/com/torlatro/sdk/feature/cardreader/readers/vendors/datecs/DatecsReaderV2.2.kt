package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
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

class DatecsReaderV2(
    private val ioDispatcher: CoroutineDispatcher,
    override val name: String,
    val bluetoothAddress: String,
    private val color: ReaderColor,
    private val userConfigState: State<UserConfig>,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop,
    initialState: DatecsReader.State
) : DatecsReader, MultiTransportReader {

    private val log = Log.DatecsReaderV2.get(bluetoothAddress)

    private val sequence = SequenceNumberImpl()

    private val _state: MutableState<ReaderState> = MutableState.create(
        initialState,
        ::ReaderStateCallback
    )

    private val state: State<ReaderState> = _state

    private val readerCommandsMutex = Mutex()

    override val activeTransportType = MutableStateFlow<TransportType?>(null)

    private var serialNumber = ""

    /**
     * This is a var because disconnectFromTransport replaces it after cancelling the old one.
     */
    private var scope = CoroutineScope(ioDispatcher + Job())

    private var userConfig: UserConfig? = null
    /**
     * This keeps the latest UserConfig. It stays null until the first value arrives.
     */
    private val userConfigObserver = object : StateObserver<UserConfig> {
        override fun onNext(state: UserConfig) {
            userConfig = state
        }
    }

    private var previousActiveTransportType: TransportType? = null
    private var previousTransportType: TransportType? = null

    /**
     * Every transition is logged with the old state, the new state and the action. The result is
     * whatever update returns.
     */
    private fun action(action: Action): Boolean =
        _state.update { state -> reduce(state, action).also { log.d("State: $state -> $it Action: $action") } }

    private fun addTransportObserver() {
        post(Action.DisconnectTransport(ReaderDisconnectionReason.Initial))
    }

    private fun connectToTransport(isUpdatingReader: Boolean) {
        log.d("Connecting to transport")
        updateTransportState()
        scope.launch {
            val connectionInfo = readerTransportRepository.waitUntilConnection(
                bluetoothAddress,
                name,
                ReaderModel.DatecsV2
            )
            // The listeners below and disconnectFromTransport are keyed by serialNumber, so it is
            // set before any of them start. Until then it holds its empty default.
            serialNumber = connectionInfo.serialNumber
            log.d("Serial number is fetched from reader: $serialNumber")
            listenPower()
            listenEvents()
            listenDisconnection()
        }
    }

    private fun disconnectFromTransport(reason: ReaderDisconnectionReason) {
        // runBlocking makes the caller wait until the listeners are stopped, the transport is
        // released and the new scope exists, so a connect that follows straight after never sees
        // the old scope.
        runBlocking {
            // Cancel and join first, so the power, event and disconnection listeners have finished
            // before the transport is dropped. Otherwise the disconnection waiter could still post
            // a LostConnection for a disconnect asked for here.
            scope.coroutineContext.job.cancelAndJoin()
            readerTransportRepository.disconnect(serialNumber, bluetoothAddress)
            activeTransportType.value = null
            post(Action.DisconnectTransport(reason))
            // A cancelled Job cannot start new coroutines, so the next connectToTransport needs a
            // fresh scope.
            scope = CoroutineScope(ioDispatcher + Job())
        }
    }

    /**
     * Each command takes the next sequence value when it is converted, so no two sends share a
     * value.
     */
    private fun doSend(command: ReaderCommand) = sendCommandToTransport(
        command.toCroneCommand(sequence.nextValue())
    )

    /**
     * This lists the states that are not connected, so any state missing from the list, including
     * a new one, counts as connected.
     */
    private fun ReaderState.isConnected() =
        this !is DatecsReader.State.Disconnecting
                && this !is DatecsReader.State.Disconnected
                && this !is DatecsReader.State.AttachedToTransport
                && this !is DatecsReader.State.FallingInSleep
                && this !is DatecsReader.State.Connecting
                && this !is DatecsReader.State.Sleeping
                && this !is DatecsReader.State.DeepSleep
                && this !is DatecsReader.State.AwaitingAwake

    private fun listenDisconnection() = scope.launch {
        val disconnectionTransportType = readerTransportRepository.waitUntilDisconnection(serialNumber)
        log.d("Reader is disconnected")

        // A null transport type from the repository gives the Initial reason instead of
        // LostConnection.
        post(
            Action.Disconnect(
                disconnectionTransportType
                    ?.let { transportType -> ReaderDisconnectionReason.LostConnection(transportType) }
                    ?: ReaderDisconnectionReason.Initial
            )
        )
    }

    private fun listenEvents() {
        val commandFlow =
            readerTransportRepository.events(serialNumber)?.receiveAsFlow() ?: return
        commandFlow.onEach { cmd ->
            readerCommandsMutex.withLock {
                post(Action.Response(null, cmd))
            }
        }.launchIn(scope)
    }

    private fun listenPower() {
        readerTransportRepository.readerPowerOnState(serialNumber)
            .filterNotNull()
            .onEach { power ->
                if (power) {
                    post(Action.Connected)
                } else {
                    // Power off is reported as AwaitingRx with an empty payload, not as a
                    // disconnect.
                    post(Action.AwaitingRx(ByteArray(0)))
                }
            }.launchIn(scope)
    }

    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {

        return if (current is DatecsReader.State.WaitingForGratuity) {
            // The amount is read from the response only on status 0. Every other status gives a
            // gratuity of 0.
            val gratuity = if (response.status == 0) {
                response.toGratuityAmount()
            } else {
                0L
            }
            DatecsReader.State.GratuityProvided(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                gratuityAmount = gratuity,
                // Reader status codes: 0 ok, 9 timeout, 18 canceled
                status = when (response.status) {
                    0 -> GratuityManager.GratuityStatus.Ok
                    9 -> GratuityManager.GratuityStatus.Timeout
                    18 -> GratuityManager.GratuityStatus.Canceled
                    else -> GratuityManager.GratuityStatus.GeneralError
                },
            )
        } else if (current is DatecsReader.State.CancelingGratuity) {
            // Any response while cancelling, whatever its status, ends the transaction as declined
            // with the reason already stored.
            DatecsReader.State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                diagnosisInfo = current.transaction,
                description = null,
                reason = current.reason,
            )
        } else {
            // In any other state a gratuity response leaves the state unchanged.
            current
        }
    }

    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState {

        // Only these five states record card presence. In every other state the change is dropped.
        return when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(cardPresence = state),
                current.configuration
            )

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(cardPresence = state),
                current.configuration
            )

            is DatecsReader.State.TransactionInitializing -> {
                DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats.copy(
                        cardPresence = state
                    ),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                    command = current.command,
                    scheduledFailure = current.scheduledFailure
                )
            }

            is DatecsReader.State.TransactionInitialized -> {
                DatecsReader.State.TransactionInitialized(
                    info = current.info,
                    stats = current.stats.copy(
                        cardPresence = state
                    ),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    descriptors = current.descriptors,
                    context = current.context,
                )
            }

            is DatecsReader.State.TransactionMessageFromReader -> {
                DatecsReader.State.TransactionMessageFromReader(
                    info = current.info,
                    stats = current.stats.copy(
                        cardPresence = state
                    ),
                    configuration = current.configuration,
                    transaction = current.transaction,
                    message = current.message,
                    descriptors = current.descriptors,
                    context = current.context,
                )
            }

            else -> {
                current
            }
        }
    }
}
