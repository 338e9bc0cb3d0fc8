package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionInitialized
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionMessageFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateApplying
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateReconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total
import java.util.UUID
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

/**
 * Transport, loop and dispatcher come from outside; loop defaults to the shared readers loop and
 * initialState to Initial. name is passed to the repository when connecting and when tracking the
 * transport type, and is copied into CardReaderInfo together with color. address tags the logger
 * and is passed to the repository's connect and disconnect calls. userConfigState is only observed
 * between the AttachedToTransport and Disconnected transitions.
 */
internal class DatecsReaderV2(
    private val dispatcher: CoroutineDispatcher,
    private val name: String,
    private val address: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop = EventsLoop.readers,
    initialState: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader, MultiTransportReader {

    /**
     * One logger per reader, keyed by address, used for every transition logged by action() and
     * for dropped or unknown frames.
     */
    private val logger = Log.DatecsReaderV2.get(address)

    /**
     * Supplies the sequence value stamped on every frame built here, whether in mutate, in doSend
     * or in the reducers that build a frame ahead of sending it. The batch reply handlers accept a
     * reply as the answer to their command only when both frames carry the same sequence value, so
     * each frame must take its own value from here.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Holds the current ReaderState. mutate is passed in as the transition callback that receives
     * the old and new state and runs the side effects, while action() is the only place in this
     * class that changes the value, through update.
     */
    private val _state: MutableState<ReaderState> = MutableState.create(
        initialState,
        ::mutate
    )

    /**
     * Read-only view handed to observers; every change still goes through action() and therefore
     * through reduce and mutate.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Held for the whole of a send, including the wait for its reply, and around each posted
     * unsolicited event. An event from the reader therefore waits while a command is in flight,
     * and the reply to that command is queued before it.
     */
    private val readerCommandsMutex = Mutex()

    /**
     * Transport currently carrying the link, written only by updateTransportState and cleared to
     * null by disconnectFromTransport before the disconnect is reported.
     */
    override val activeTransportType = MutableStateFlow<TransportType?>(null)

    /**
     * Stored from the connection info once waitUntilConnection returns. The power, event and
     * disconnection listeners, every send, the encryption setup and the disconnect call all look
     * the reader up in the repository by this value, so it has to be set before any of them run.
     */
    private var serialNumber = ""

    /**
     * A var because disconnectFromTransport cancels its job and replaces it with a fresh scope.
     * Every coroutine this class starts (listeners, sends, wake-ups, transport type collection) is
     * launched here, so that one cancel stops all of them, including a send that is still waiting
     * for its reply.
     */
    private var scope = CoroutineScope(dispatcher + Job())

    /**
     * Latest config pushed by userConfigObserver; it is refreshed only while the observer is
     * registered.
     */
    private var userConfig: UserConfig? = null

    /**
     * Added in mutate on entering AttachedToTransport, with the events loop passed to addObserver,
     * and removed on entering Disconnected; in between it copies every new config into userConfig.
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            userConfig = state
        }
    }

    private var previousTransportType: TransportType? = null

    /**
     * Applies one action synchronously: reduce computes the next state from the current one, the
     * transition is logged with both states and the action, and the Boolean returned by update
     * goes back to the caller. Reducers throw UnexpectedActionForState or
     * UnexpectedResponseForState when a connected reader gets input it cannot accept, and nothing
     * here catches them.
     */
    private fun action(action: Action): Boolean =
        _state.update { state -> reduce(state, action).also { logger.d("State: $state -> $it Action: $action") } }

    /**
     * Only queues DisconnectTransport(Initial). From AttachedToTransport that action's reducer
     * gives Connecting, and mutate answers Connecting by calling connectToTransport, so this
     * queued action is the step that starts the real connection.
     */
    private fun addTransportObserver() {
        post(Action.DisconnectTransport(ReaderDisconnectionReason.Initial))
    }

    /**
     * Starts tracking the transport type, then waits in the background for the repository to
     * report the reader connected. mutate calls it on entering Connecting from AttachedToTransport
     * or DeepSleep, and on entering UpdateReconnecting from UpdateApplying; the state does not
     * change until the power listener posts Connected.
     */
    private fun connectToTransport(isUpdatingReader: Boolean) {
        logger.d("Connecting to transport")
        updateTransportState()
        scope.launch {
            // Suspends until the reader is reachable; a disconnect that cancels the scope first
            // ends this coroutine before any listener is started.
            val connectionInfo = readerTransportRepository.waitUntilConnection(
                address,
                name,
                ReaderModel.DatecsV2
            )
            // Stored before the listeners start, because each of them looks the reader up by this
            // serial.
            serialNumber = connectionInfo.serialNumber
            logger.d("Serial number is fetched from reader: $serialNumber")
            // All three listeners run in the current scope: power drives Connected and AwaitingRx,
            // events feed Response actions with no request, and disconnection posts Disconnect
            // once.
            listenPower()
            listenEvents()
            listenDisconnection()
        }
    }

    /**
     * Second half of a disconnect, called from mutate when the state becomes Disconnecting.
     * runBlocking holds the calling thread until every coroutine in the old scope has finished
     * cancelling and the repository has dropped the reader, so none of the old listeners or sends
     * can post anything after this point.
     */
    private fun disconnectFromTransport(reason: ReaderDisconnectionReason) {
        runBlocking {
            // Cancels the listeners and any send still holding readerCommandsMutex; a reply that
            // was being awaited is never posted.
            scope.coroutineContext.job.cancelAndJoin()
            readerTransportRepository.disconnect(serialNumber, address)
            // Cleared before DisconnectTransport is queued; that action then moves Disconnecting
            // to Disconnected with the given reason.
            activeTransportType.value = null
            post(Action.DisconnectTransport(reason))
            // A fresh scope so that the next connectToTransport and any later send can launch
            // coroutines again; children launched in the cancelled scope would be cancelled at
            // once.
            scope = CoroutineScope(dispatcher + Job())
        }
    }

    /**
     * Stamps a high-level ReaderCommand with the next sequence value and sends it expecting a
     * reply; the Request reducer is its caller.
     */
    private fun doSend(command: ReaderCommand) = sendCommandToTransport(
        command.toCroneCommand(sequence.nextValue())
    )

    /**
     * Lists the states in which the reader is not usable; every other state, including
     * Unauthorized, the pairing, configuration, update and transaction states, counts as
     * connected. throwIfConnected relies on it to tell late input, which is ignored, from input
     * that breaks the state machine and must throw.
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

    /**
     * Waits in scope until the repository reports the reader gone. A reported transport type
     * becomes LostConnection for that transport and null becomes Initial. Posting Disconnect
     * rather than DisconnectTransport sends it through Disconnecting, whose mutate tears the link
     * down and rebuilds the scope.
     */
    private fun listenDisconnection() = scope.launch {
        val disconnectionTransportType = readerTransportRepository.waitUntilDisconnection(serialNumber)
        logger.d("Reader is disconnected")

        post(
            Action.Disconnect(
                disconnectionTransportType
                    ?.let { transportType -> ReaderDisconnectionReason.LostConnection(transportType) }
                    ?: ReaderDisconnectionReason.Initial
            )
        )
    }

    /**
     * Unsolicited frames from the reader arrive as Response actions with a null request, so no
     * batch handler can take one for the reply to its own command. When the repository has no
     * event channel for this serial, no event listener is started at all.
     */
    private fun listenEvents() {
        val commandFlow =
            readerTransportRepository.events(serialNumber)?.receiveAsFlow() ?: return
        commandFlow.onEach { cmd ->
            readerCommandsMutex.withLock {
                post(Action.Response(null, cmd))
            }
        }.launchIn(scope)
    }

    /**
     * Power on posts Connected and power off posts AwaitingRx with an empty array; null values are
     * skipped while the repository does not yet know the power state. AwaitingRx keeps that array
     * as Sleeping's data when the reader was still Connecting, and most other states turn it into
     * FallingInSleep.
     */
    private fun listenPower() {
        readerTransportRepository.readerPowerOnState(serialNumber)
            .filterNotNull()
            .onEach { power ->
                if (power) {
                    post(Action.Connected)
                } else {
                    post(Action.AwaitingRx(ByteArray(0)))
                }
            }.launchIn(scope)
    }

    /**
     * mutate sends the gratuity prompt without awaiting a reply, so in WaitingForGratuity this
     * handler only sees frames posted by the event listener. There the amount is read only when
     * status is 0; otherwise gratuity is 0 and the status carries the outcome. In
     * CancelingGratuity the frame instead closes the cancellation as TransactionDeclined with the
     * stored reason. Other states ignore the frame.
     */
    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState {

        return if (current is DatecsReader.State.WaitingForGratuity) {
            // Example: status 9 gives gratuity 0 with status Timeout; status 0 gives the amount
            // read from the frame with status Ok; status 5 gives 0 with GeneralError.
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
                gratuity = gratuity,
                // Reader status codes: 0 ok, 9 timeout, 18 canceled
                status = when (response.status) {
                    0 -> GratuityManager.GratuityStatus.Ok
                    9 -> GratuityManager.GratuityStatus.Timeout
                    18 -> GratuityManager.GratuityStatus.Canceled
                    else -> GratuityManager.GratuityStatus.GeneralError
                },
            )
        } else if (current is DatecsReader.State.CancelingGratuity) {
            // The decline carries no transactionConfig and uses the reason recorded when the app
            // asked to cancel the gratuity prompt.
            DatecsReader.State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
                reason = current.reason,
            )
        } else {
            current
        }
    }

    /**
     * Records a new card presence in stats for the idle and early transaction states, rebuilding
     * the same state type with all other fields kept. Because the type does not change, mutate's
     * same-type guard keeps TransactionInitializing from sending its init frame again, and Ready,
     * WaitingForAmount, TransactionInitialized and TransactionMessageFromReader have no branch in
     * mutate. Other states drop the event.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState {

        return when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(cardPresenceState = state),
                current.configuration
            )

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(cardPresenceState = state),
                current.configuration
            )

            is DatecsReader.State.TransactionInitializing -> {
                // scheduledFailure is carried over so that a cancel which arrived before the init
                // reply still takes effect when onInitTransaction runs.
                DatecsReader.State.TransactionInitializing(
                    info = current.info,
                    stats = current.stats.copy(
                        cardPresenceState = state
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
                        cardPresenceState = state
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
                        cardPresenceState = state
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

    /**
     * Thrown by response handlers when a reply arrives in a state that cannot take it. The
     * handlers that throw it do so without asking isConnected, unlike the action reducers that go
     * through throwIfConnected.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    /**
     * Marks the card as not presented in each of the listed card-handling states, rebuilding the
     * same state type with every other field kept, so stats show the removal while the flow waits
     * for its own next step. Other states, including WaitingCardStatus and the approved-message
     * states, drop the event.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.CardPresentStatus        -> DatecsReader.State.CardPresentStatus(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )

        is DatecsReader.State.Ready                    -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )

        is DatecsReader.State.WaitingForAmount         -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )

        is DatecsReader.State.TransactionInitializing  -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )

        is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command
        )

        is DatecsReader.State.RemoveCardMessageShown   -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )

        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )

        is DatecsReader.State.PinEntrance              -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context
        )

        else                                           -> current
    }

    /**
     * Answers the card status query that mutate sends on entering WaitingCardStatus,
     * FetchingCardPresenceStats and TransactionFetchingCardState, and moves each of those on to
     * its next step. A reply that is not status 0 with exactly one data byte disconnects the
     * reader. Disconnecting keeps its state, and any other state throws, even while disconnected.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0 || response.size != 1) {
            return DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }

        // Example: data [1] gives CardInserted; [0] or any other single byte gives NotPresented,
        // so this query never reports a swipe or a contactless read.
        val presence = if (response.get(0).toInt() == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

        return when (current) {
            is DatecsReader.State.WaitingCardStatus            -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(presence),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.FetchingCardPresenceStats    -> DatecsReader.State.Configured(
                current.info,
                current.stats.copy(presence),
                current.configuration
            )

            is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(presence),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure
            )

            is DatecsReader.State.Disconnecting                -> current

            else                                               -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Charging starts and stops only update stats in Ready and WaitingForAmount; in every other
     * state the event is dropped, so the flag shows the last change seen while idle.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState = when (current) {
        is DatecsReader.State.Ready            -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )

        else                                   -> current
    }

    /**
     * Last step of the on-screen check, and only DisplayingCheckValue reacts. Status 0 confirms, 9
     * times out, 18 rejects and any other status fails pairing; only CheckValueConfirmed then lets
     * a FinalizeBonding request through the Request reducer.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.DisplayingCheckValue) {
            return current
        }

        return when (command.status) {
            0    -> DatecsReader.State.CheckValueConfirmed
            9    -> DatecsReader.State.CheckValueTimeout
            18   -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }
    }

    /**
     * Appends the raw reply to the batch results only when it answers the frame that was sent,
     * matched by sequence; events (null request) and stale replies leave the batch untouched.
     * Results grow in send order, one entry per answered frame: after two matched replies results
     * holds two byte arrays, which the configurator collects through ConfigurationBatchResult.
     */
    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        if (command != null && command.sequence == response.sequence) {
            return DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                current.commands,
                current.results + response.rawData(),
                current.context
            )
        }
        return current
    }

    /**
     * Pairing step after PairingStarted: a status 0 reply becomes ConfirmShared holding a copy of
     * the reply's data bytes, a non-zero status fails pairing, and other states ignore it.
     * ConfirmShared is the only state in which the Request reducer lets ShareNonce out.
     */
    private fun onConfirmShared(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.PairingStarted) {
            return current
        }
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }

        // Copies the frame's data bytes in order into an array of the frame's size.
        val bytes = ByteArray(command.size)
        command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
        return DatecsReader.State.ConfirmShared(bytes)
    }

    /**
     * A status 0 frame switches the reader message to OnDeviceCVMRequired. From
     * TransactionMessageFromReader the state is rebuilt only when the shown message differs, so a
     * repeated event returns the same instance. A non-zero status, or any state other than these
     * two, leaves the state as it is.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            if (current is DatecsReader.State.TransactionInitialized) {
                return DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    current.descriptors,
                    current.context
                )
            }
            if (current is DatecsReader.State.TransactionMessageFromReader) {
                val type = TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired
                if (current.message != type) {
                    return DatecsReader.State.TransactionMessageFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        type,
                        current.descriptors,
                        current.context
                    )
                }
            }
        }
        return current
    }

    /**
     * Serves the info reply in two phases. From Unknown it builds the CardReaderInfo that every
     * later state carries and moves to NotConfigured; from FetchingBatteryStats it only takes the
     * battery state and moves on to the card presence query. A failed status, or a reply missing
     * the serial, capabilities or software, marks the reader Invalid whatever the current state.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            return DatecsReader.State.Invalid
        }

        val info = command.toDeviceInfo()
        val serial = info.serial
        val capabilities = info.capabilities
        val software = info.software

        if (serial == null || capabilities == null || software == null) {
            return DatecsReader.State.Invalid
        }

        return when (current) {
            is DatecsReader.State.Unknown              -> {
                // Takes hasMagstripe, hasContactless and isIntegratedReader from the reply; the
                // third and fifth arguments are fixed to true and false.
                val readerCapabilities = ReaderCapabilities(
                    capabilities.hasMagstripe,
                    capabilities.hasContactless,
                    true,
                    capabilities.isIntegratedReader,
                    false
                )
                // Model, name and color come from this instance, while serial, software and
                // dukptKsnSize come from the reply.
                val readerInfo = CardReaderInfo(
                    ReaderModel.DatecsV2,
                    name,
                    color,
                    serial,
                    readerCapabilities,
                    software,
                    info.dukptKsnSize
                )
                // NotConfigured waits for ConfigurationStart from the configurator.
                DatecsReader.State.NotConfigured(readerInfo)
            }

            is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                current.info,
                current.configuration,
                current.stats.copy(batteryState = info.batteryState)
            )

            else                                       -> current
        }
    }

    /**
     * In NonceShared a status 0 reply gives DisplayingCheckValue, which then waits for the check
     * result handled by onCompletePairing; a non-zero status fails pairing.
     */
    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.NonceShared) {
            return current
        }
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }
        return DatecsReader.State.DisplayingCheckValue
    }

    /**
     * Acknowledges the text frames that mutate sends for many states: each showing or switching
     * state moves to its shown or target state, so those flows advance only once the reader
     * confirms the text. A non-zero status disconnects the reader, except while configuration is
     * starting. States that do not wait for text keep their state.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            // Only a failed text while configuration is starting resets the reader, keeping the
            // status; mutate then sends 0x0100 and queues DisconnectTransport(Restarting).
            if (current is DatecsReader.State.ConfigurationStarting) {
                return DatecsReader.State.Resetting(command.status)
            }
            return DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }

        return when (current) {
            is DatecsReader.State.ConfigurationStarting               -> DatecsReader.State.ConfigurationStarted(
                current.info,
                current.configurationContext
            )

            is DatecsReader.State.ConfigurationFailing                -> DatecsReader.State.ConfigurationFailed(
                current.info,
                current.error
            )

            is DatecsReader.State.SwitchingToReady                    -> DatecsReader.State.Ready(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.SwitchingToWaitingForAmount         -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.ShowingPaymentCanceledMessage       -> DatecsReader.State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason
            )

            is DatecsReader.State.DisplayApprovedMessage              -> DatecsReader.State.ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.ShowingThankYouMessage              -> DatecsReader.State.ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.SwitchingToUpdating                 -> DatecsReader.State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.ShowingGratuityErrorMessage         -> {
                // A failure recorded by CancelTransaction while the error text was on screen turns
                // the acknowledgement into a decline; without one, the flow waits in
                // GratuityErrorMessageShown for a new gratuity request.
                val failure = current.failure
                if (failure != null) {
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        failure
                    )
                } else {
                    DatecsReader.State.GratuityErrorMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.error
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                // Same rule as for the gratuity error text: with no recorded cancel the flow waits
                // for the installment choice, otherwise the transaction is declined with the
                // recorded reason.
                val failure = current.failure
                if (failure == null) {
                    DatecsReader.State.WaitingForInstallment(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.options
                    )
                } else {
                    DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        failure
                    )
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage            -> DatecsReader.State.RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else                                                      -> current
        }
    }

    /**
     * Handles replies during the payment descriptor fetch. A reply matched by sequence is appended
     * to the results in FetchDescriptorsBatch; in FetchDescriptorsCanceled the matching reply for
     * the outstanding frame ends the transaction as TransactionDeclined with the recorded reason,
     * so a cancel waits for that reply before declining. Events and unmatched replies keep the
     * state.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        if (command != null && command.sequence == response.sequence) {
            if (current is DatecsReader.State.FetchDescriptorsBatch) {
                return DatecsReader.State.FetchDescriptorsBatch(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.commands,
                    current.results + response.rawData()
                )
            }
            if (current is DatecsReader.State.FetchDescriptorsCanceled) {
                return DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    current.reason
                )
            }
        }
        return current
    }

    /**
     * Same sequence matching as the configuration batch, used while fetching update descriptors:
     * one raw result per answered frame, with events and stale replies ignored.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        if (command != null && command.sequence == response.sequence) {
            return DatecsReader.State.FetchUpdateDescriptorsBatch(
                current.info,
                current.configuration,
                current.commands,
                current.results + response.rawData(),
                current.context
            )
        }
        return current
    }

    /**
     * Last pairing frame: in CheckValueConfirmed a status 0 reply gives PairingFinished, where
     * SetEncryption installs the key at once and moves to Unknown.
     */
    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.CheckValueConfirmed) {
            return current
        }
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }
        return DatecsReader.State.PairingFinished
    }

    /**
     * Reply to the init frame that mutate sends on entering TransactionInitializing; any other
     * state throws, even while disconnected. A failed status gives
     * TransactionInitializationFailed, which waits for InitTransactionFailed to decline the
     * transaction.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.TransactionInitializing) {
            throw UnexpectedResponseForState(current, command)
        }
        if (command.status != 0) {
            return DatecsReader.State.TransactionInitializationFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction
            )
        }

        // A cancel that arrived while the init frame was in flight turns a successful init into
        // TransactionCanceling with showFailureMessage false, and mutate answers that state by
        // sending 0x0403.
        val scheduledFailure = current.scheduledFailure
        if (scheduledFailure != null) {
            return DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                scheduledFailure,
                false
            )
        }
        // From TransactionInitialized the reader's own frames drive the flow: message events, PIN
        // entry, the online auth request and the completion event.
        return DatecsReader.State.TransactionInitialized(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context
        )
    }

    /**
     * Same shape as onConfirmShared one step later: in ConfirmShared a status 0 reply gives
     * NonceShared with a copy of the reply's data bytes, a non-zero status fails pairing, and
     * other states ignore it.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand) = if (current !is DatecsReader.State.ConfirmShared) current else if (command.status != 0) DatecsReader.State.PairingFailed else DatecsReader.State.NonceShared(ByteArray(command.size).also { bytes -> command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte } })

    /**
     * The reader asks for online authorization. From TransactionInitialized,
     * TransactionMessageFromReader, PinEntrance or PinEntranceCanceledByReader the transaction is
     * updated with the CVM read from the frame and moves to TransactionConfirmedByReader with the
     * payment method and the raw frame as a one-element response list; RequestAuth continues from
     * there. A failed status disconnects, TransactionCanceled keeps its state, and unrelated
     * states throw.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand) = when {
        response.status != 0 ->
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.PinEntranceCanceledByReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.TransactionCanceling -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        current is DatecsReader.State.TransactionCanceled -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * In TransactionAuthBatch no batch frame is in flight, so every frame that arrives, reply or
     * event, is buffered in events and the state becomes TransactionAuthBatchStandby. mutate posts
     * the buffer again once the batch is done or put on hold.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ) = DatecsReader.State.TransactionAuthBatchStandby(
        info = current.info,
        stats = current.stats,
        configuration = current.configuration,
        transaction = current.transaction,
        transactionConfig = current.transactionConfig,
        commands = current.commands,
        results = current.results,
        events = current.events + response,
        approvedPayload = current.approvedPayload,
        declinedPayload = current.declinedPayload,
    )

    /**
     * Online PIN entry finished: from OnlinePinEntrance, or from its reader-cancelled variant, the
     * state returns to TransactionAuthRequired with this frame as its response, the state that
     * accepts a new TransactionAuthorizerBatch or fast contactless request. Late frames in
     * TransactionValidating or TransactionValidated are ignored; elsewhere it throws.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand) = when {
        current is DatecsReader.State.OnlinePinEntrance ->
            DatecsReader.State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
            )

        // Same target as the branch above, but isTxStopped records that the reader
        // ended the PIN entry.
        current is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
            DatecsReader.State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isTxStopped = true,
            )

        current is DatecsReader.State.TransactionValidating ||
            current is DatecsReader.State.TransactionValidated
        -> current

        else ->
            throw UnexpectedResponseForState(current, response)
    }

    /**
     * A digit event must be status 0 with exactly one data byte, otherwise the reader is
     * disconnected. The four PIN states are rebuilt with the byte as their digits, and any other
     * state throws.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand) =
        if (!(command.status == 0 && command.size == 1)) {
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        } else {
            // Example: data [4] sets digits to 4; the byte replaces the previous value rather than
            // being added to it.
            val digit = command[0].toInt()
            when {
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntrance(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                // A cancel by the app is still waiting for its acknowledgement, so the value is
                // kept current for when onTransactionCanceled restores PinEntrance.
                current is DatecsReader.State.PinEntranceCanceledByApp ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntrance(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        transactionConfig = current.transactionConfig,
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        transactionConfig = current.transactionConfig,
                    )

                else ->
                    throw UnexpectedResponseForState(current, command)
            }
        }

    /**
     * The reader cancelled PIN entry: PinEntrance and OnlinePinEntrance move to their
     * reader-cancelled variants with digits kept. States already cancelled by the app, and all
     * other states, keep their state; a failed status disconnects.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand) =
        if (command.status != 0) {
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        } else {
            when {
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntranceCanceledByReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntranceCanceledByReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig,
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

                current is DatecsReader.State.PinEntranceCanceledByApp -> current

                else ->
                    current
            }
        }

    /**
     * PIN entry begins with digits reset to 0. Offline entry starts from TransactionInitialized,
     * TransactionMessageFromReader or a repeated PinEntrance; online entry starts only from
     * TransactionAuthBatchDone. A failed status disconnects. Of the remaining states, Unknown,
     * TransactionCanceled, TransactionCanceling, PinEntranceCanceledByApp and AttachedToTransport
     * throw, and every other state disconnects.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 ->
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        // A PIN event received during the authorization batch is buffered and posted again once
        // TransactionAuthBatchDone is entered, which is how it reaches this branch.
        current is DatecsReader.State.TransactionAuthBatchDone ->
            DatecsReader.State.OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                transactionConfig = current.transactionConfig,
            )

        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        (
            current is DatecsReader.State.Unknown ||
                current is DatecsReader.State.TransactionCanceled ||
                current is DatecsReader.State.TransactionCanceling ||
                current is DatecsReader.State.PinEntranceCanceledByApp ||
                current is DatecsReader.State.AttachedToTransport
            ) && current !is DatecsReader.State.TransactionInitializing
        -> throw UnexpectedResponseForState(current, command)

        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * Takes the reply both for StartPairing in Unauthorized and for the key check that mutate
     * sends on entering VerifyKey. In Unauthorized a status 0 reply is parsed into PairingStarted,
     * a failed one fails pairing; in VerifyKey status 0 gives Unknown, whose mutate applies the
     * checked encryption to the transport, and any other status gives InvalidKey.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand) = when {
        current is DatecsReader.State.Unauthorized ->
            if (command.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                // Byte 0 is the protocol version, byte 1 the challenge length, and the challenge
                // follows. Example: data [v, 3, a, b, c, d] gives protocolVersion v and challenge
                // [a, b, c]; the trailing d is ignored.
                val protocolVersion = command[0]
                val challengeSize = command[1].toInt()
                val challengeBytes = command.asSequence().drop(2).take(challengeSize)
                val challenge = ByteArray(challengeSize)
                challengeBytes.forEachIndexed { index, byte -> challenge[index] = byte }
                DatecsReader.State.PairingStarted(protocolVersion, challenge)
            }

        current is DatecsReader.State.VerifyKey ->
            if (command.status != 0) DatecsReader.State.InvalidKey
            else DatecsReader.State.Unknown

        else -> current
    }

    /**
     * Acknowledges the frame that mutate sends on entering PinEntranceCanceledByApp,
     * OnlinePinEntranceCanceledByApp or TransactionCanceling. For the PIN states it only restores
     * the plain entry state with digits kept, leaving the end of the transaction to later reader
     * frames such as the completion event. TransactionCanceledByReader ignores it and unrelated
     * states throw.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand) = when {
        current is DatecsReader.State.PinEntranceCanceledByApp ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context,
            )

        current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
            DatecsReader.State.OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

        current is DatecsReader.State.TransactionCanceledByReader -> current

        // Status 30 declines at once. Any other status gives TransactionCanceled, whose mutate
        // posts again a completion frame stored while canceling; that frame then turns
        // TransactionCanceled into TransactionDeclined, or the state waits for the reader to send
        // one.
        current is DatecsReader.State.TransactionCanceling ->
            if (command.status == 30) {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                )
            } else {
                DatecsReader.State.TransactionCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                    transactionConfig = current.transactionConfig,
                )
            }

        else ->
            throw UnexpectedResponseForState(current, command)
    }

    /**
     * Thrown by throwIfConnected, and directly by CompleteTransaction, when an action does not fit
     * a connected state.
     */
    class UnexpectedActionForState(
        current: ReaderState,
        action: Action
    ) : AssertionError("Action $action is not supported in state $current")

    /**
     * The reader has ended the card transaction. Before an online authorization request this marks
     * the transaction canceled and keeps the frame in TransactionCanceledByReader for
     * RequestValidation. After online PIN or a finished batch it starts TransactionValidating. The
     * fast contactless on-hold states are released into Approved or Declined, TransactionCanceling
     * stores the frame as completeEvent, TransactionCanceled declines, and states already past the
     * reader step ignore it.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is State.TransactionInitialized -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context = current.context
            )

            is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntrance -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.Disconnecting -> current

            is State.TransactionConfirmedByReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.ConfigurationStarting,
            is State.Unknown -> State.Disconnecting(
                ReaderDisconnectionReason.UnexpectedReaderState
            )

            is State.TransactionInitializing -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.OnlinePinEntrance -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.TransactionAuthBatchDone -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.TransactionCanceling -> State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response,
                current.transactionConfig
            )

            is State.TransactionCanceled -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )

            is State.TransactionValidating,
            is State.TransactionValidated,
            is State.TransactionAuthFastContactlessRequestSent,
            is State.TransactionAuthFastContactlessApproved,
            is State.TransactionApproved,
            is State.DisplayApprovedMessage,
            is State.SignatureCollecting,
            is State.SignatureCollected -> current

            is State.TransactionAuthFastContactlessApproveOnHold ->
                State.TransactionAuthFastContactlessApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload,
                    current.isDetachedFromReader
                )

            is State.TransactionAuthFastContactlessDeclinedOnHold ->
                State.TransactionAuthFastContactlessDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.declinedPayload,
                    current.isDetachedFromReader
                )

            is State.TransactionAuthRequired -> when (response.status) {
                // In TransactionAuthRequired only a non-zero status is expected; it gives
                // TransactionAuthCanceled holding the frame, which a later
                // TransactionAuthorizerBatch turns into TransactionValidating with that frame as
                // response.
                0 -> throw UnexpectedResponseForState(current, response)
                else -> State.TransactionAuthCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.markCanceled(),
                    current.transactionConfig,
                    response
                )
            }

            is State.AttachedToTransport -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Only TransactionInitialized switches to the UseAnotherCard message; a state already showing
     * another reader message keeps it, as does a failed status.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            command.status != 0 -> current

            current is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context
            )

            else -> current
        }
    }

    /**
     * A status 0 frame switches to the InsertCard message from TransactionInitialized or from any
     * reader message, rebuilding the state even when InsertCard is already shown.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState {
        return if (command.status == 0) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )

                is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )

                else -> current
            }
        } else {
            current
        }
    }

    /**
     * Matches the reply to the update frame by sequence and appends its raw data to the InProgress
     * status held in stats; any other update status at that point is an AssertionError. The state
     * returns to UpdateBatch for the next frame, or to TransactionStarted when StartTransaction
     * arrived while the frame was in flight. Example: results [r1] plus a matched reply r2 give
     * [r1, r2].
     */
    private fun onUpdateBatchResponse(
        current: State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return if (command?.sequence == response.sequence) {
            val status = current.stats.updateStatus

            val newUpdateStatus = when (status) {
                is DatecsSoftwareUpdater.Status.InProgress -> DatecsSoftwareUpdater.Status.InProgress(
                    status.results + response.rawData(),
                    status.commands,
                    status.context
                )

                else -> throw AssertionError("Not expected update status [$status] for current state [$current]")
            }

            val newStats = current.stats.copy(updateStatus = newUpdateStatus)

            // A transaction recorded by StartTransaction during UpdateBatching takes over here,
            // carrying the updated stats so the progress is kept.
            if (current.transaction != null) {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    newStats,
                    current.configuration,
                    current.transaction
                )
            } else {
                DatecsReader.State.UpdateBatch(
                    current.info,
                    newStats,
                    current.configuration
                )
            }
        } else {
            current
        }
    }

    /**
     * Queues the action on the events loop instead of applying it now; the listeners, the send
     * coroutines and mutate use it so that follow-up steps are reduced after the transition that
     * caused them.
     */
    private fun post(action: Action) {
        loop.post { this@DatecsReaderV2.action(action) }
    }

    /**
     * Only Initial and Disconnected start a connection; a Connect in any other state is ignored.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState {
        return if (
            current is ReaderState.Initial ||
            current is ReaderState.Disconnected
        ) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }
    }

    // Commands are serialized through the mutex so that only one is sent to the reader at a time.
    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    // A reply posts Response paired with the sent frame so that batch handlers can
                    // match its sequence. Send or receive failures and a null result post
                    // CommandNotSent, and a timeout posts CommandTimeout; both lead most states to
                    // Disconnecting.
                    when (val response =
                        readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(
                            Action.Response(command, response.response)
                        )

                        is Send.SendFailed, null -> post(
                            Action.CommandNotSent
                        )

                        is Send.Timeout ->
                            post(Action.CommandTimeout)

                        is Send.ReceiveFailed ->
                            post(Action.CommandNotSent)
                    }
                } else {
                    // A frame sent without awaiting a reply posts nothing on success, so any
                    // answer from the reader comes back only through the event listener. A timeout
                    // here counts as not sent.
                    when (readerTransportRepository.sendCommandWithoutResponse(
                        serialNumber,
                        command
                    )) {
                        is SendWithoutResponse.Successful -> Unit

                        is SendWithoutResponse.Failed, null -> post(
                            Action.CommandNotSent
                        )

                        is SendWithoutResponse.Timeout ->
                            post(Action.CommandNotSent)
                    }
                }
            }
        }
    }

    /**
     * Called in two places: by mutate when VerifyKey turns into Unknown, and by the SetEncryption
     * reducer when pairing has just finished.
     */
    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    /**
     * Late actions that reach a reader which is disconnected, sleeping or connecting are tolerated
     * by returning the state unchanged; in a connected state the mismatch throws
     * UnexpectedActionForState.
     */
    private fun throwIfConnected(
        current: ReaderState,
        action: Action
    ): ReaderState {
        return when (current.isConnected()) {
            true -> throw UnexpectedActionForState(current, action)
            else -> current
        }
    }



   /**
    * Private: update internal transport state from repository.
    * Reactive stream drives the activeTransportType flow.
    */
   private fun updateTransportState() {
      // Keyed by name, not by serial, so it can start before the connection completes. Each
      // emission first saves the current value into previousActiveTransportType, then replaces it;
      // collection lives in scope, so it stops at disconnect and restarts with the next
      // connectToTransport.
      readerTransportRepository.readerTransportTypeState(name)
         .onEach { transportType ->
            previousActiveTransportType = activeTransportType.value
            activeTransportType.value = transportType
         }
         .launchIn(scope)
   }

   /*
    * Private: asks the repository to wake the reader with this serial number.
    * The wakeup chain itself is not passed on.
    */
   private fun wakeUpReader(wakeupChain: ByteArray) {
      // Launched in scope, so a disconnect cancels a pending wake-up; the AwaitingAwake state is
      // left when the power listener posts Connected.
      scope.launch {
         readerTransportRepository.wakeUpReader(serialNumber)
      }
   }

    /**
     * Written only by updateTransportState, just before activeTransportType changes; it holds the
     * transport the link moved away from.
     */
    override var previousActiveTransportType: TransportType? = null
        private set

    // Turns each incoming reader command into the matching Action; unknown commands go on as a plain Request
    override fun command(command: ReaderCommand): Boolean {
        // Actions here are applied at once through action(), not queued through post, so a reducer
        // that throws does so in the caller. The manager's Disconnect command always uses the
        // reason UnexpectedReaderState, and the three accessibility commands throw an
        // AssertionError without touching the state.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        // The Boolean of the update goes back to the caller; only commands that fall through to
        // Request get it negated.
        return when (command) {
            is DatecsReaderCommand.CheckSleep -> action(Action.CheckSleep)
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(
                Action.Disconnect(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            )

            is ReaderCommand.WakeUp -> action(Action.WakeUp)
            is DatecsReaderCommand.SendWakeupChain -> action(Action.SendWakeupChain(command.data))
            is DatecsReaderCommand.SetupEncryption -> action(Action.SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> action(Action.SetKeyIsInvalid)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands, command.softwareUpdate, command.pinByPassSupport
                )
            )

            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))
            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId, command.message, command.error
                )
            )

            is GratuityManager.Command.CancelGratuity -> action(
                Action.CancelGratuity(
                    command.transactionId, command.reason
                )
            )

            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> action(
                Action.WaitForInstallment(command.id, command.options, command.message)
            )

            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId, command.config, command.response
                )
            )

            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId, command.config, command.response
                )
            )

            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(
                Action.TransactionAuthorizerFailed(
                    command.id, command.reason, command.sendAbort
                )
            )

            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                Action.TransactionAuthorizerRunCommand(
                    command.id, command.command
                )
            )

            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                Action.TransactionAuthorizerFastContactLessRequest(command.id)
            )

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                Action.TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id, command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id, command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                Action.TransactionAuthorizerFastContactlessAbort(
                    command.id, command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id, command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                Action.TransactionAuthorizerFastContactlessRestart(
                    command.transaction, command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                Action.TransactionAuthorizerFastContactlessFailed(
                    command.id, command.reason
                )
            )

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                Action.SetTransactionValidated(command.id, command.payload)
            )

            is TransactionValidatorStateReaderCommand.Restart -> action(
                Action.TransactionValidationRestart(command.transaction, command.failureReason)
            )

            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id, command.message, command.merchantInfo, command.payload
                )
            )

            is TransactionReaderCommands.SignatureCollected -> action(
                Action.TransactionSignatureCollected(
                    command.id, command.signature
                )
            )

            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                Action.TransactionSignatureFailed(command.transactionId, command.reason)
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                Action.ShowApprovedMessage(command.transactionId, command.message)
            )

            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                Action.ShowPaymentCanceledMessage(
                    command.transactionId, command.message
                )
            )

            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id, command.reason, command.showFailureMessage
                )
            )

            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            else -> return !action(Action.Request(command))
        }
    }

    /**
     * Runs the side effects of the transition from [old] to [state], mostly sending the
     * matching command to the transport.
     */
    private fun mutate(old: ReaderState, state: ReaderState) {
        // Most branches compare the old state with the new one and skip the side effect when the
        // type did not change, because reducers often rebuild the same type to record presence,
        // stats or a cancel reason; without those guards each rebuild would send the frame again.
        // Branches without a guard send on every entry. Text states send 0x0501 with their message
        // and alignment 3.
        when (state) {
            // Entering AttachedToTransport straight from Connecting is an error; any other way in
            // starts watching the user config and queues the step to Connecting.
            AttachedToTransport -> when (old) {
                is ReaderState.Connecting -> throw AssertionError("The state transition is not allowed")
                else -> {
                    // Paired with removeObserver on entering Disconnected.
                    userConfigState.addObserver(userConfigObserver, loop)
                    // Queues DisconnectTransport(Initial), which moves AttachedToTransport to
                    // Connecting; mutate then connects from the branch below.
                    addTransportObserver()
                }
            }

            is UpdateReconnecting, is DatecsReader.State.Connecting -> when (old) {
                is DeepSleep, is AttachedToTransport, is UpdateApplying -> {
                    // The flag is true only for UpdateReconnecting; entering either state from
                    // anywhere but DeepSleep, AttachedToTransport or UpdateApplying throws an
                    // AssertionError.
                    connectToTransport(state is UpdateReconnecting)
                }

                else -> throw AssertionError("The state transition is not allowed")
            }

            is Unknown -> when (old) {
                is VerifyKey -> setTransportEncryption(old.encryption)

                else -> Unit
            }

            is VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
            )

            is ConfigurationStarting ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is Resetting -> {
                // Sends 0x0100 without waiting for its outcome and queues
                // DisconnectTransport(Restarting) right after, which takes Resetting to
                // Disconnected with that reason.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0100)
                        .build()
                )
                // Queued after the send, so the frame is launched before the state leaves
                // Resetting.
                post(Action.DisconnectTransport(ReaderDisconnectionReason.Restarting))
            }

            is ConfigurationFailing ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is AwaitingAwake ->
                wakeUpReader(state.wakeUpChain)

            is FetchingBatteryStats -> sendCommandToTransport(
                ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
            )

            is FetchingCardPresenceStats -> sendCommandToTransport(
                CommandBuilder(sequence.nextValue(), 0x0102).build()
            )

            is SwitchingToReady -> when (old) {
                is SwitchingToReady -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is SwitchingToWaitingForAmount -> when (old) {
                is SwitchingToWaitingForAmount -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is TransactionFetchingCardState -> when (old) {
                is TransactionFetchingCardState -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0102)
                        .build()
                )
            }

            is WaitingForGratuity -> when (old) {
                is WaitingForGratuity -> Unit
                else -> state.command?.let { sendCommandToTransport(it, false) }
                    ?: throw AssertionError("In app tipping not implemented for reader")
            }

            is CancelingGratuity -> when (old) {
                is CancelingGratuity -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0406)
                        .build()
                )
            }

            is ShowingGratuityErrorMessage -> when (old) {
                is ShowingGratuityErrorMessage -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is ShowingWaitingForInstallmentMessage -> when (old) {
                is ShowingWaitingForInstallmentMessage -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is TransactionInitializing -> when (old) {
                is TransactionInitializing -> Unit
                else -> sendCommandToTransport(state.command)
            }

            is TransactionAuthBatchWaiting -> when (old) {
                is TransactionAuthBatchWaiting -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is PinEntranceCanceledByApp,
            is OnlinePinEntranceCanceledByApp -> when (old) {
                is PinEntranceCanceledByApp, is OnlinePinEntranceCanceledByApp -> Unit
                else -> sendCommandToTransport(CommandBuilder(sequence.nextValue(), 0x0403).build())
            }

            is SignatureCollecting ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is WaitingCardStatus -> when (old) {
                is WaitingCardStatus -> Unit
                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0102)
                        .build()
                )
            }

            is ShowingRemoveCardMessage -> when (old) {
                is ShowingRemoveCardMessage -> Unit

                else -> state.command
                    .toCroneCommand(sequence.nextValue())
                    .let { sendCommandToTransport(it) }
            }

            is DisplayApprovedMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is ShowingThankYouMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is ShowingPaymentCanceledMessage ->
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )

            is TransactionAuthBatchDone,
            is TransactionAuthFastContactlessApproveOnHold,
            is TransactionAuthFastContactlessDeclinedOnHold ->
                when (old) {
                    is TransactionAuthBatch -> old.events.map { Action.Response(null, it) }
                    is TransactionAuthBatchStandby -> old.events.map { Action.Response(null, it) }
                    else -> emptyList()
                }.forEach { post(it) }

            is TransactionCanceling ->
                when (old) {
                    is TransactionCanceling -> Unit
                    else -> sendCommandToTransport(CommandBuilder(sequence.nextValue(), 0x0403).build())
                }

            is TransactionCanceled ->
                when (old) {
                    is TransactionCanceling -> old.completeEvent?.let { Action.Response(null, it) }
                    else -> null
                }?.let { post(it) }

            is SwitchingToUpdating -> when (old) {
                is SwitchingToUpdating -> Unit

                else -> sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 0x0501)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }

            is UpdateBatching -> when (old) {
                is UpdateBatching -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is UpdateRebooting -> when (old) {
                is UpdateRebooting -> Unit
                else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
            }

            is TransactionCompletedDetachedFromReader -> when (old) {
                is TransactionCompletedDetachedFromReader -> Unit
                else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
            }

            is TransactionFailedDetachedFromReader -> when (old) {
                is TransactionFailedDetachedFromReader -> Unit
                else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
            }

            is ReaderState.Disconnecting -> {
                // Blocks this thread until the old coroutines are gone, then queues
                // DisconnectTransport to finish at Disconnected.
                disconnectFromTransport(state.reason)
            }

            is ReaderState.Disconnected -> {
                // Stops updating userConfig until the next AttachedToTransport.
                userConfigState.removeObserver(userConfigObserver)
            }

            else -> Unit
        }
    }

    // Dispatches each action to the reducer for its type and returns the next state.
    internal fun reduce(current: ReaderState, action: Action): ReaderState =
        when (action) {
            is Action.Connect -> reduce(current, action)
            is Action.Disconnect -> reduce(current, action)
            is Action.DisconnectTransport -> reduce(current, action)
            is Action.Connected -> reduce(current, action)
            is Action.AwaitingRx -> reduce(current, action)
            is Action.Request -> reduce(current, action)
            is Action.Response -> reduce(current, action)
            is Action.SetEncryption -> reduce(current, action)
            is Action.SetKeyIsInvalid -> reduce(current, action)
            is Action.CommandTimeout -> reduce(current, action)
            is Action.CommandNotSent -> reduce(current, action)
            is Action.ConfigurationStart -> reduce(current, action)
            is Action.ConfigurationBatch -> reduce(current, action)
            is Action.ConfigurationBatchResult -> reduce(current, action)
            is Action.FinishConfigurationCommand -> reduce(current, action)
            is Action.ConfigurationFailed -> reduce(current, action)
            is Action.ConfigurationDone -> reduce(current, action)
            is Action.SetNotConfiguredState -> reduce(current, action)
            is Action.UpdateDescriptorsBatch -> reduce(current, action)
            is Action.UpdateDescriptorsDone -> reduce(current, action)
            is Action.UpdateDescriptorsFailed -> reduce(current, action)
            is Action.StartTransaction -> reduce(current, action)
            is Action.TransactionApproved -> reduce(current, action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)
            is Action.FailInstallment -> reduce(current, action)
            is Action.WaitForInstallment -> reduce(current, action)
            is Action.SelectInstallment -> reduce(current, action)
            is Action.SetFinalAmount -> reduce(current, action)
            is Action.InitTransaction -> reduce(current, action)
            is Action.RequestAuth -> reduce(current, action)
            is Action.RequestValidation -> reduce(current, action)
            is Action.InitTransactionFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFailed -> reduce(current, action)
            is Action.WakeUp -> reduce(current, action)
            is Action.SendWakeupChain -> reduce(current, action)
            is Action.TransactionAuthorizerBatch -> reduce(current, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
            is Action.GetCardStatus -> reduce(current, action)
            is Action.ShowRemoveCardMessage -> reduce(current, action)
            is Action.SetTransactionValidated -> reduce(current, action)
            is Action.TransactionValidationRestart -> reduce(current, action)
            is Action.SetValidationFailed -> reduce(current, action)
            is Action.RemoveCard -> reduce(current, action)
            is Action.TransactionRequireSignature -> reduce(current, action)
            is Action.TransactionSignatureCollected -> reduce(current, action)
            is Action.TransactionSignatureFailed -> reduce(current, action)
            is Action.ShowApprovedMessage -> reduce(current, action)
            is Action.SetApprovedMessageShown -> reduce(current, action)
            is Action.ShowPaymentCanceledMessage -> reduce(current, action)
            is Action.ShowThankYouMessage -> reduce(current, action)
            is Action.CompleteTransaction -> reduce(current, action)
            is Action.CancelTransaction -> reduce(current, action)
            is Action.SetReady -> reduce(current, action)
            is Action.SetWaitingForAmount -> reduce(current, action)
            is Action.StopTransaction -> reduce(current, action)
            is Action.CheckSleep -> reduce(current, action)
            is Action.SetUpdating -> reduce(current, action)
            is Action.UpdateSetInProgress -> reduce(current, action)
            is Action.UpdateRunCommand -> reduce(current, action)
            is Action.UpdateSetFailed -> reduce(current, action)
            is Action.UpdateSetBatch -> reduce(current, action)
            is Action.UpdateSetRebooting -> reduce(current, action)
            is Action.UpdateRestart -> reduce(current, action)
            is Action.UpdateReconnect -> reduce(current, action)
            is Action.UpdateRebootTimeout -> reduce(current, action)
            is Action.UpdateTransaction -> reduce(current, action)
        }

    /**
     * A sleep check only matters in DeepSleep, where it starts a new connection attempt through
     * Connecting; other states ignore it.
     */
    private fun reduce(
        current: ReaderState,
        sleep: Action.CheckSleep,
    ): ReaderState =
        if (current is DatecsReader.State.DeepSleep) DatecsReader.State.Connecting else current

    /**
     * Idempotent: Initial, Disconnecting and Disconnected ignore it, and every other state starts
     * the teardown with the given reason.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnecting || current is ReaderState.Disconnected) current else DatecsReader.State.Disconnecting(
            disconnect.reason
        )

    /**
     * Reply variant of the action overload: late replies to a reader that is not connected are
     * ignored, while in a connected state they throw UnexpectedResponseForState.
     */
    private fun throwIfConnected(current: ReaderState, response: CroneCommand): ReaderState =
        if (current.isConnected()) throw UnexpectedResponseForState(current, response) else current

    /**
     * Reports that the link is gone, and is also the step from AttachedToTransport to Connecting.
     * Transactions that can still finish without the reader keep going: validating, validated and
     * signature states set their detached flag, an approved transaction completes detached, and a
     * pending fast contactless approval becomes TransactionAuthFcFinishTxFailed. Rebooting during
     * an update becomes UpdateApplying, FallingInSleep becomes DeepSleep, and every other state
     * ends Disconnected with the reason.
     */
    private fun reduce(current: ReaderState, transport: Action.DisconnectTransport): ReaderState =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                current.info,
                current.stats,
                current.configuration
            )

            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.response,
                true
            )

            is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                true
            )

            is DatecsReader.State.TransactionAuthBatchWaiting -> when {
                // With an approval already in hand the transaction is kept for the fast
                // contactless recovery path; without one the link loss ends it as Disconnected.
                current.approvedPayload != null -> DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )

                else -> DatecsReader.State.Disconnected(transport.reason)
            }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFcFinishTxFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.approvedPayload
            )

            is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                current.signature,
                true
            )

            is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> DatecsReader.State.Disconnected(transport.reason)
        }

    /**
     * While standing by between batch frames, every frame that arrives is added to events, to be
     * posted again once the batch ends.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        current.approvedPayload,
        current.declinedPayload
    )

    /**
     * The reply that matches the sent frame's sequence is stored in results and returns the batch
     * to TransactionAuthBatch for the next frame; anything else, such as an event the reader sent
     * meanwhile, is buffered in events. Example: frame sent with sequence 7; a reply with sequence
     * 7 adds one result, while an event with a null request leaves the state waiting with one more
     * buffered event.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return when {
            command?.sequence == response.sequence -> DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload
            )

            else -> DatecsReader.State.TransactionAuthBatchWaiting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results,
                current.events + response,
                current.command,
                current.approvedPayload,
                current.declinedPayload
            )
        }
    }

    /**
     * Power on finishes a connection or wake-up: Connecting, Sleeping, AwaitingAwake and
     * UpdateReconnecting all continue at Unauthorized, where key verification or pairing begins.
     * Other states ignore it.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState =
        when {
            current == DatecsReader.State.Connecting -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.Sleeping -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.AwaitingAwake -> DatecsReader.State.Unauthorized
            current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unauthorized
            else -> current
        }

    /**
     * Power off: WakingUp and a rebooting update ignore it, Connecting becomes Sleeping with the
     * given data, and any other state, including one in the middle of a transaction, becomes
     * FallingInSleep, which a later DisconnectTransport turns into DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState =
        when {
            current is ReaderState.WakingUp -> current
            current is UpdateReaderStates.Rebooting -> current
            current is DatecsReader.State.Connecting -> DatecsReader.State.Sleeping(rx.cnData)
            else -> DatecsReader.State.FallingInSleep
        }

    /**
     * Never changes the state; it only decides whether to send. Each pairing step, GetInfo and the
     * three batch frame kinds go out only in the state that expects their reply and are otherwise
     * logged and dropped; commands not listed here are neither sent nor logged.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        val command = request.command
        when {
            command is DatecsReaderCommand.StartPairing -> {
                if (current !is DatecsReader.State.Unauthorized) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.ShareConfirm -> {
                if (current !is DatecsReader.State.PairingStarted) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.ShareNonce -> {
                if (current !is DatecsReader.State.ConfirmShared) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.DisplayCheckValue -> {
                if (current !is DatecsReader.State.NonceShared) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsReaderCommand.FinalizeBonding -> {
                if (current !is DatecsReader.State.CheckValueConfirmed) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            // Debug frames bypass the state gate and go out in any state.
            command is DatecsReaderCommand.DebugCommand -> doSend(request.command)

            command is ManagerReaderCommand.GetInfo -> {
                // Only in Unknown; the battery refresh sends GetInfo from mutate and does not pass
                // this gate.
                if (current !is ReaderState.Unknown) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is ReaderConfigurator.Command.BatchCommand -> {
                if (current !is DatecsReader.State.ConfigurationBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }
            command is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                if (current !is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }

            command is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (current !is DatecsReader.State.FetchDescriptorsBatch) {
                    logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
                } else {
                    doSend(request.command)
                }
            }
        }
        return current
    }

    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
        }
    }

    /**
     * The order of checks matters: batch states take every frame first, before the validity check
     * and the code dispatch, so in those states a frame is judged only by its sequence, and events
     * are dropped (configuration, descriptor and update batches) or buffered (authorization
     * batch). Outside batches an invalid frame disconnects and a valid one is dispatched on its
     * command code; unknown codes are logged and ignored.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        return when {
            current is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
                onFetchUpdateDescriptorsResponse(current, response.request, response.response)
            }
            // Covers every descriptor fetcher state, not only the batch; the handler keeps any
            // state other than FetchDescriptorsBatch and FetchDescriptorsCanceled unchanged, so
            // such states also skip the code dispatch.
            current is DatecsDescriptorsFetcherStates -> {
                onFetchDescriptorsResponse(current, response.request, response.response)

            }
            current is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(
                current,
                response.request,
                response.response
            )

            current is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(
                current,
                response.request,
                response.response
            )

            // Checked only after the batch states, so an invalid frame during a batch never
            // disconnects here.
            !response.response.isValid -> {
                logger.d("Not valid command received: ${response.response}")
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }

            // Dispatch on the command code sent by the reader
            else -> when (response.response.command) {
                // The info handler serves both the first GetInfo in Unknown and the battery
                // refresh in FetchingBatteryStats.
                257 -> onDeviceInfo(current, response.response)
                258 -> onCardStatus(current, response.response)
                1025 -> onInitTransaction(current, response.response)
                1281 -> onDisplayText(current, response.response)
                1154 -> onTransactionCompleted(current, response.response)
                1029 -> onCaptureGratuity(current, response.response)
                33186 -> onTryOtherInterface(current, response.response)
                33185 -> onTryOtherCard(current, response.response)
                33172 -> onCardRemoved(current, response.response)
                1153 -> onOnlineAuthRequired(current, response.response)
                1155 -> onOnlinePinCompleted(current, response.response)
                1027 -> onTransactionCanceled(current, response.response)
                33182 -> onDeviceCvmRequired(current, response.response)
                1178 -> onPinEntranceStarted(current, response.response)
                1180 -> onPinEntranceCanceled(current, response.response)
                1183 -> onPinDigitEntered(current, response.response)
                2049 -> onStartPairing(current, response.response)
                2050 -> onConfirmShared(current, response.response)
                2051 -> onNonceShared(current, response.response)
                2052 -> onDisplayCheckValue(current, response.response)
                2053 -> onFinalizeBonding(current, response.response)
                32932 -> onCompletePairing(current, response.response)
                33431 -> onChargeStateChanged(current, true)
                33432 -> onChargeStateChanged(current, false)
                33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                else -> {
                    logger.e("Unknown command received: ${response.response}")
                    current
                }
            }
        }
    }

    /**
     * From Unauthorized the key is first checked by the reader through VerifyKey and applied only
     * on success. From PairingFinished the new key is applied at once, here in the reducer rather
     * than in mutate, and the reader goes straight to Unknown to fetch its info; other states
     * ignore it.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            // Called while reducing, before the state changes to Unknown.
            setTransportEncryption(encryption.encryption)
            DatecsReader.State.Unknown
        }
        else -> current
    }

    /**
     * Only Unauthorized becomes Invalid; elsewhere the action throws if connected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(current, invalid)
    }

    /**
     * Most states treat a missing reply as a broken link and disconnect. Two fast contactless
     * cases keep the approval instead: a pending batch frame with an approvedPayload becomes
     * TransactionAuthFcFinishTxFailed, and an approved-message display in a fast contactless
     * transaction becomes TransactionAuthFcDisplayApprovedMessageFailed; the abort and
     * detached-completion actions continue from those. Disconnected and a rebooting update ignore
     * the timeout.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting -> {
            if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is DatecsReader.State.DisplayApprovedMessage -> {
            if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is ReaderState.Disconnected -> current
        current is UpdateReaderStates.Rebooting -> current
        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * Same mapping as the timeout reducer, so a frame that could not be sent ends each state the
     * same way as one that got no reply.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting -> {
            if (current.approvedPayload != null) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is DatecsReader.State.DisplayApprovedMessage -> {
            if (current.isFastContactlessTx) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }
        }
        current is ReaderState.Disconnected -> current
        current is UpdateReaderStates.Rebooting -> current
        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * Configuration starts only from NotConfigured; mutate shows the message on the reader, and
     * onDisplayText moves on to ConfigurationStarted once the reader confirms it.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState =
        if (current is DatecsReader.State.NotConfigured) {
            DatecsReader.State.ConfigurationStarting(
                current.info,
                start.message,
                start.context
            )
        } else {
            current
        }

    /**
     * Each batch starts with empty results and can follow either ConfigurationStarted or a
     * previous ConfigurationResult, so configuration may run in several rounds.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context
            )
        }
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                batch.commands,
                emptyList(),
                batch.context
            )
        }
        else -> current
    }

    /**
     * Any active configuration state goes to ConfigurationFailing, whose text is shown on the
     * reader before onDisplayText settles at ConfigurationFailed; other states ignore the failure
     * without throwing.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        return when {
            current is DatecsReader.State.ConfigurationStarted -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationBatch -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationCommunicationFinished -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            current is DatecsReader.State.ConfigurationResult -> {
                DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
            }
            else -> current
        }
    }

    /**
     * Only after a batch result; other states ignore it.
     */
    private fun reduce(
        current: ReaderState,
        command: Action.FinishConfigurationCommand
    ): ReaderState = when {
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
        }
        else -> current
    }

    /**
     * Configuration is done either after the communication finished or directly from
     * ConfigurationStarted, skipping the batch rounds; both lead to fetching update descriptors
     * with the given configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState = when {
        current is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
            )
        }
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
            )
        }
        else -> throwIfConnected(current, done)
    }

    /**
     * Closes a batch round; the result list comes from the action, not from the results collected
     * in the state.
     */
    private fun reduce(
        current: ReaderState,
        result: Action.ConfigurationBatchResult
    ): ReaderState = when {
        current is DatecsReader.State.ConfigurationBatch -> {
            DatecsReader.State.ConfigurationResult(
                current.info,
                current.configurationContext,
                result.result,
                result.context
            )
        }
        else -> throwIfConnected(current, result)
    }

    /**
     * Only a failed configuration can go back to NotConfigured, from where ConfigurationStart may
     * begin again.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState =
        when {
            current is DatecsReader.State.ConfigurationFailed -> {
                DatecsReader.State.NotConfigured(current.info)
            }
            else -> throwIfConnected(current, state)
        }

    /**
     * Only one descriptor batch is accepted: it must start from FetchUpdateDescriptors, and a
     * second one while FetchUpdateDescriptorsBatch is active throws if connected.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState =
        when {
            current is DatecsReader.State.FetchUpdateDescriptors -> {

                DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
                )

            }
            else -> throwIfConnected(current, batch)
        }

    /**
     * Starts a fresh CardReaderStats holding only the update status; the battery and card presence
     * refresh then fill in the rest before Configured.
     */
    private fun reduce(
        current: ReaderState,
        done: Action.UpdateDescriptorsDone
    ): ReaderState = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(updateStatus = done.status)
            )
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(updateStatus = done.status)
            )
        }
        else -> throwIfConnected(current, done)
    }

    /**
     * An update descriptor failure reuses the configuration failure path, so the reader shows the
     * message and ends in ConfigurationFailed.
     */
    private fun reduce(
        current: ReaderState,
        failed: Action.UpdateDescriptorsFailed
    ): ReaderState = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.ConfigurationFailing(current.info, failed.error, failed.message)
        }
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction may start from the idle states and from idle points of an update. During
     * UpdateBatching the frame in flight is kept and the transaction is only recorded;
     * onUpdateBatchResponse switches to TransactionStarted once that frame is answered.
     */
    private fun reduce(current: ReaderState, startTransaction: Action.StartTransaction): ReaderState = when (current) {
        is Ready -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is WaitingForAmount -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateStarted -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateFailed -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateBatch -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateBatching -> UpdateBatching(current.info, current.stats, current.configuration, current.command, startTransaction.transaction)
        is SwitchingToWaitingForAmount -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        else -> throwIfConnected(current, startTransaction)
    }

    /**
     * Payment descriptors are fetched only once the final amount is known; a fast contactless or
     * validation restart returns to HasFinalAmount, so the fetch runs again.
     */
    private fun reduce(current: ReaderState, descriptorFetcherBatch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is HasFinalAmount -> FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, descriptorFetcherBatch.commands, listOf())
        else -> throwIfConnected(current, descriptorFetcherBatch)
    }

    /**
     * A fetch failure declines the transaction from HasFinalAmount, without a transactionConfig.
     */
    private fun reduce(current: ReaderState, descriptorFetcherFailed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is HasFinalAmount -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, descriptorFetcherFailed.reason)
        else -> throwIfConnected(current, descriptorFetcherFailed)
    }

    /**
     * A cancel recorded during the fetch wins over the descriptors, which are dropped and the
     * transaction declined.
     */
    private fun reduce(current: ReaderState, setHasDescriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is FetchDescriptorsCanceled -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        is FetchDescriptorsBatch -> HasDescriptors(current.info, current.stats, current.configuration, current.transaction, setHasDescriptors.descriptors)
        else -> throwIfConnected(current, setHasDescriptors)
    }

    /**
     * Ignored unless the transaction matches. Gratuity types other than Total, Extra and Percent,
     * or reader software below the type's minPAVersionCode, give GratuityTypeNotSupported, from
     * which SetGratuityValue still continues. Example: softwareVersionCode 10 against
     * minPAVersionCode 12 is not supported. The prompt frame gets its sequence here and mutate
     * sends it without awaiting a reply. Ended transactions and non-transaction states ignore it.
     */
    private fun reduce(current: ReaderState, requestGratuity: Action.RequestGratuity): ReaderState = when (current) {
        is TransactionReaderStates -> when {
            current.transaction.id != requestGratuity.transaction.id -> current
            requestGratuity.requestType !is Total && requestGratuity.requestType !is Extra && requestGratuity.requestType !is Percent -> GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
            )

            current.info.software.softwareVersionCode < requestGratuity.requestType.minPAVersionCode -> GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
            )

            current is TransactionStarted -> WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                requestGratuity.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
                requestGratuity.command.toCroneCommand(sequence.nextValue()),
            )

            current is GratuityErrorMessageShown -> WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                requestGratuity.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
                requestGratuity.command.toCroneCommand(sequence.nextValue()),
            )

            // Transactions that already ended let a late request pass without throwing.
            current is TransactionDeclined || current is Failing || current is Completed -> current

            else -> throwIfConnected(current, requestGratuity)
        }

        else -> current
    }

    /**
     * Only after CancelTransaction turned WaitingForGratuity into CancelGratuityRequested; mutate
     * then sends 0x0406, and the reader's gratuity frame closes the transaction as declined.
     */
    private fun reduce(current: ReaderState, action: Action.CancelGratuity): ReaderState = when (current) {
        is CancelGratuityRequested -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                action.reason,
            )
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Fails the transaction from the gratuity start or after a gratuity was provided; a wrong id
     * or any other state throws if connected.
     */
    private fun reduce(current: ReaderState, action: Action.FailGratuity): ReaderState = when (current) {
        is TransactionStarted -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        is GratuityProvided -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Replaces the transaction with the one carried by the action; reached from the start, from a
     * provided gratuity, or when the gratuity type was not supported.
     */
    private fun reduce(current: ReaderState, action: Action.SetGratuityValue): ReaderState = when (current) {
        is TransactionStarted -> when {
            current.transaction.id != action.transaction.id -> throwIfConnected(current, action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        is GratuityProvided -> when {
            current.transaction.id != action.transaction.id -> throwIfConnected(current, action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        is GratuityTypeNotSupported -> when {
            current.transaction.id != action.transaction.id -> throwIfConnected(current, action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Shows the gratuity error on the reader; onDisplayText then waits in
     * GratuityErrorMessageShown for a new gratuity request, unless a cancel arrived meanwhile.
     */
    private fun reduce(current: ReaderState, action: Action.ShowGratuityErrorMessage): ReaderState = when (current) {
        is GratuityProvided -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                action.error,
                action.message,
            )
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * The installment step can fail either before the waiting text was shown or while waiting for
     * the choice.
     */
    private fun reduce(current: ReaderState, action: Action.FailInstallment): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        is WaitingForInstallment -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Starts the installment choice with no recorded failure; mutate shows the message and
     * onDisplayText moves to WaitingForInstallment.
     */
    private fun reduce(current: ReaderState, action: Action.WaitForInstallment): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> ShowingWaitingForInstallmentMessage(current.info, current.stats, current.configuration, current.transaction, action.options, action.message, null)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * The chosen option is stored; SetFinalAmount then continues from InstallmentSelected.
     */
    private fun reduce(current: ReaderState, action: Action.SelectInstallment): ReaderState = when (current) {
        is WaitingForInstallment -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> InstallmentSelected(current.info, current.stats, current.configuration, current.transaction, action.option)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Both the plain gratuity path and the installment path meet at HasFinalAmount with the
     * transaction from the action.
     */
    private fun reduce(current: ReaderState, action: Action.SetFinalAmount): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.transaction.id -> throwIfConnected(current, action)
            else -> HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
        }

        is InstallmentSelected -> when {
            current.transaction.id != action.transaction.id -> throwIfConnected(current, action)
            else -> HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * The init frame is built and stamped now but not sent: TransactionFetchingCardState first
     * queries card presence, and onCardStatus moves to TransactionInitializing, whose mutate sends
     * this frame.
     */
    private fun reduce(current: ReaderState, initTransaction: Action.InitTransaction): ReaderState = when (current) {
        is HasDescriptors -> TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            initTransaction.context,
            initTransaction.command.toCroneCommand(sequence.nextValue()),
        )

        else -> throwIfConnected(current, initTransaction)
    }

    /**
     * Authorization is requested only after the reader confirmed the transaction; the reader
     * frames given in the action become the state's response.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth): ReaderState = when (current) {
        is TransactionConfirmedByReader -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionAuthRequired(current.info, current.stats, current.configuration, current.transaction, action.config, action.response)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * A transaction that the reader ended on its own is validated from the frames given in the
     * action, not authorized.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation): ReaderState = when (current) {
        is TransactionCanceledByReader -> when {
            current.transaction.id != action.id -> throwIfConnected(current, action)
            else -> TransactionValidating(current.info, current.stats, current.configuration, current.transaction, action.config, action.response, false)
        }

        else -> throwIfConnected(current, action)
    }

    /**
     * Carries the data captured when the reader fell asleep into WakingUp; states other than
     * Sleeping ignore it.
     */
    private fun reduce(current: ReaderState, action: Action.WakeUp): ReaderState = when (current) {
        is Sleeping -> WakingUp(current.cnValue)

        else -> current
    }

    /**
     * AwaitingAwake's mutate asks the repository to wake the reader; the power listener then moves
     * it to Unauthorized.
     */
    private fun reduce(current: ReaderState, action: Action.SendWakeupChain): ReaderState = when (current) {
        is WakingUp -> AwaitingAwake(action.data)

        else -> throwIfConnected(current, action)
    }

    /**
     * Init can fail before the frame was sent, from HasDescriptors, or after the reader refused
     * it, from TransactionInitializationFailed.
     */
    private fun reduce(current: ReaderState, initTransactionFailed: Action.InitTransactionFailed): ReaderState = when (current) {
        is HasDescriptors -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            initTransactionFailed.reason,
        )

        is TransactionInitializationFailed -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            initTransactionFailed.reason,
        )

        else -> throwIfConnected(current, initTransactionFailed)
    }

    // Batches for another transaction or in other states leave the state unchanged.
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when (current) {
        is TransactionAuthCanceled -> when {
            // A reader that already cancelled is validated from its stored frame instead of
            // running the batch.
            current.transaction.id != batch.id -> current

            else -> TransactionValidating(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, listOf(current.event.rawData()),
                false,
            )
        }

        is TransactionAuthRequired -> when {
            // Starts a batch with empty results and events; the approved and declined payloads are
            // kept for the fast contactless outcomes and for timeout handling.
            current.transaction.id != batch.id -> current

            else -> TransactionAuthBatch(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, batch.commands,
                listOf(), listOf(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        }

        is TransactionAuthFastContactlessRequestSent -> when {
            // Same batch start after a fast contactless request was sent.
            current.transaction.id != batch.id -> current

            else -> TransactionAuthBatch(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, batch.commands,
                listOf(), listOf(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        }

        else -> current
    }

    /**
     * The frame is held as a builder and stamped by mutate when TransactionAuthBatchWaiting is
     * entered; only one batch frame is in flight at a time.
     */
    private fun reduce(current: ReaderState, runBatch: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchWaiting(
            current.info, current.stats,
            current.configuration, current.transaction,
            current.transactionConfig, current.commands,
            current.results, current.events, runBatch.command,
            current.approvedPayload, current.declinedPayload,
        )

        is TransactionAuthBatchStandby -> TransactionAuthBatchWaiting(
            current.info, current.stats,
            current.configuration, current.transaction,
            current.transactionConfig, current.commands,
            current.results, current.events, runBatch.command,
            current.approvedPayload, current.declinedPayload,
        )

        else -> throwIfConnected(current, runBatch)
    }

    /**
     * Applies only to a TransactionAuthorizerState of the same transaction; any other state or id
     * keeps the state. Detached fast contactless states fail detached. Where the reader already
     * stopped the transaction (isTxStopped, held approvals, TransactionAuthCanceled) the
     * transaction is declined directly; otherwise TransactionCanceling makes mutate send 0x0403
     * before the decline.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = when {
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when (current) {
            is State.TransactionAuthFastContactlessRequestSent -> when {
                // A transaction that carries on without the reader fails detached and sends
                // nothing to the reader.
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }

                current.isTxStopped -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                // sendAbort gives a canceling state with showFailureMessage = false and keeps
                // transactionConfig.
                failed.sendAbort -> {
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        showFailureMessage = false,
                        completeEvent = null,
                        transactionConfig = current.transactionConfig,
                    )
                }
                else -> {
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        showFailureMessage = true,
                        completeEvent = null,
                        transactionConfig = null,
                    )
                }
            }
            is State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
            }
            is State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
            }
            is State.TransactionAuthRequired -> {
                if (current.isTxStopped) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                } else {
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        showFailureMessage = true,
                        completeEvent = null,
                    )
                }
            }
            is State.TransactionAuthCanceled -> {
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }

            else -> {
                State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    showFailureMessage = true,
                    completeEvent = null,
                )
            }
        }
        else -> {
            current
        }
    }

    /**
     * Detached variants fail detached; every other matching authorizer state is declined directly,
     * without sending a cancel to the reader.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = when {
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            current is State.TransactionAuthFastContactlessDeclined && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            current is State.TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            current is State.TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            else -> {
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
        }
        else -> {
            current
        }
    }

    /**
     * Ends a batch and leads to TransactionAuthBatchDone, whose mutate posts the buffered frames
     * again. OnlinePinEntrance and a repeated done keep their state; other states throw if
     * connected.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchDone(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchDone(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
            )
        }
        is State.OnlinePinEntrance -> {
            current
        }
        is State.TransactionAuthBatchDone -> {
            current
        }
        else -> {
            throwIfConnected(current, done)
        }
    }

    /**
     * Moves a pending authorization to the fast contactless path, keeping whether the reader had
     * already stopped the transaction.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when (current) {
        is State.TransactionAuthRequired -> when {
            current.transaction.id == request.id -> {
                State.TransactionAuthFastContactlessRequestSent(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    isTxStopped = current.isTxStopped,
                )
            }
            else -> current
        }
        else -> current
    }

    /**
     * Only a transaction whose fast contactless finish failed can be aborted; it then fails
     * detached with the given reason.
     */
    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessFinishTxFailed -> when {
            current.transaction.id == abort.id -> {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    abort.failureReason,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Only after the approved text failed in a fast contactless transaction; the approval is
     * completed detached from the reader.
     */
    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when {
            current.transaction.id == reader.id -> {
                State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    reader.approvedPayload,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Puts an approval on hold until the reader reports completion. mutate posts the buffered
     * frames again on entry, so a completion frame that already arrived releases the hold into
     * TransactionAuthFastContactlessApproved at once.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                approvedPayload = hold.approvedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                approvedPayload = hold.approvedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessApproveOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    /**
     * Same hold for a decline; the completion frame releases it into
     * TransactionAuthFastContactlessDeclined.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = hold.declinedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = hold.declinedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessDeclinedOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    /**
     * A declined fast contactless transaction still on the reader restarts at HasFinalAmount with
     * the transaction from the action; a detached one fails with the given reason.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState = when (current) {
        is State.TransactionAuthFastContactlessDeclined -> when {
            current.transaction.id == restart.transaction.id -> when {
                !current.isDetachedFromReader -> {
                    State.HasFinalAmount(
                        current.info,
                        current.stats,
                        current.configuration,
                        restart.transaction,
                    )
                }
                else -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Validation success keeps the detached flag, so a transaction validated after the link was
     * lost stays detached.
     */
    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == validated.id -> {
                State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    validated.payload,
                    current.isDetachedFromReader,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Same restart rule as for fast contactless: back to HasFinalAmount while attached, failed
     * detached otherwise.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == restart.transaction.id -> when {
                !current.isDetachedFromReader -> {
                    State.HasFinalAmount(
                        current.info,
                        current.stats,
                        current.configuration,
                        restart.transaction,
                    )
                }
                else -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Signature collection follows validation or a fast contactless approval; mutate shows the
     * message on the reader.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState = when (current) {
        is State.TransactionValidated -> {
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
            )
        }
        is State.TransactionAuthFastContactlessApproved -> {
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
            )
        }
        else -> {
            throwIfConnected(current, signature)
        }
    }

    /**
     * The collected signature is kept only for the matching transaction; any other state or id
     * keeps the state.
     */
    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is State.SignatureCollecting -> when {
            current.transaction.id == collected.id -> {
                // Collection starts with isDetachedFromReader = false. The merchant info and payload come
                // from the collecting state, not from the action.
                State.SignatureCollected(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload,
                    collected.signature,
                    isDetachedFromReader = false,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Any signature collector state of the same transaction is declined with the action's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState = when {
        current is TransactionSignatureCollectorState && current.transaction.id == failed.id -> {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
        }
        else -> {
            current
        }
    }

    /**
     * Validation failure respects the detached flag: detached transactions fail detached, attached
     * ones are declined.
     */
    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == failed.id -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * After the approved text, the card status is queried through WaitingCardStatus; onCardStatus
     * then records whether the card is still inserted.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState = when (current) {
        is State.ApprovedMessageShown -> {
            when {
                current.transaction.id == status.transactionId -> {
                    State.WaitingCardStatus(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * Shows the remove-card text for a card status state of the same transaction, sending the
     * command carried by the action.
     */
    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> {
            when {
                current.transaction.id == message.command.transactionId -> {
                    State.ShowingRemoveCardMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                        command = message.command,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * Card removal ends the wait from the card status, from the approved text or from the
     * remove-card text; each leads to CardIsRemoved.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState = when (current) {
        is State.CardPresentStatus -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        is State.ApprovedMessageShown -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        is State.RemoveCardMessageShown -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * Starts the approved text, carrying whether the approval came from the fast contactless path,
     * which decides how a timeout is handled.
     */
    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState = when (current) {
        is State.TransactionApproved -> {
            when {
                current.transaction.id == message.transactionId -> {
                    State.DisplayApprovedMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                        message = message.message,
                        isFastContactlessTx = current.isFastContactlessTx,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * Also accepts any Approved transaction state of the same id, so the shown flag can be set
     * even when the approved text was not displayed by this reader.
     */
    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState = when {
        current is State.ShowingApprovedMessage -> {
            if (current.transaction.id == shown.transactionId) {
                State.ApprovedMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                )
            } else {
                current
            }
        }
        else -> {
            // Other states, and other ids, keep their state without throwing.
            if (current is TransactionReaderStates.Approved) {
                when {
                    current.transaction.id == shown.transactionId -> {
                        State.ApprovedMessageShown(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            payload = current.payload,
                        )
                    }
                    else -> {
                        current
                    }
                }
            } else {
                current
            }
        }
    }

    /**
     * A declined transaction either shows the cancel text first, when showFailureMessage is set,
     * or goes straight to PaymentCanceledMessageShown.
     */
    private fun reduce(current: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState = when (current) {
        is State.TransactionDeclined -> when (current.transaction.id) {
            message.transactionId ->
                if (current.showFailureMessage) {
                    State.ShowingPaymentCanceledMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.reason,
                        message.message
                    )
                } else {
                    State.PaymentCanceledMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.reason
                    )
                }
            else -> current
        }

        else -> current
    }

    /**
     * The thank-you text is shown only after the card was removed; onDisplayText then gives
     * ThankYouMessageShown, which CompleteTransaction ends.
     */
    private fun reduce(current: ReaderState, message: Action.ShowThankYouMessage): ReaderState = when (current) {
        is State.CardIsRemoved -> when (current.transaction.id) {
            message.transactionId ->
                State.ShowingThankYouMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    message.message
                )
            else -> current
        }

        else -> current
    }

    /**
     * Approval follows validation, signature collection or a fast contactless approval; only the
     * last passes true as the extra argument, which DisplayApprovedMessage later reads as
     * isFastContactlessTx.
     */
    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState = when (current) {
        is State.TransactionValidated -> when (current.transaction.id) {
            approved.id ->
                State.TransactionApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    approved.payload,
                    current.isDetachedFromReader
                )

            else -> current
        }

        is State.SignatureCollected -> when (current.transaction.id) {
            approved.id ->
                State.TransactionApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    approved.payload,
                    current.isDetachedFromReader
                )

            else -> current
        }

        is State.TransactionAuthFastContactlessApproved -> when (current.transaction.id) {
            approved.id -> State.TransactionApproved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                approved.payload,
                current.isDetachedFromReader,
                true
            )

            else -> current
        }

        else -> throwIfConnected(current, approved)
    }

    /**
     * A cancel for the current transaction acts according to what the reader is doing. Idle
     * app-side steps decline at once; states with a reader reply pending only record the reason
     * and act on that reply; the gratuity prompt and PIN entry ask the reader to cancel; an
     * initialized transaction goes through TransactionCanceling; signature collection becomes
     * SignatureCanceled. Later states ignore it.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState = when (current) {
        is TransactionReaderStates -> when (current.transaction.id) {
            // A different transaction id leaves every state unchanged.
            transaction.transactionId -> when (current) {
                is State.TransactionStarted -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    transaction.showFailureMessage
                )

                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.options,
                    current.message,
                    transaction.reason
                )

                is State.WaitingForInstallment -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason
                )

                is State.FetchDescriptorsBatch -> State.FetchDescriptorsCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason
                )

                is State.HasDescriptors -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                is State.WaitingForGratuity -> State.CancelGratuityRequested(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    transaction.reason
                )

                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.error,
                    current.message,
                    transaction.reason
                )

                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                is State.TransactionFetchingCardState -> State.TransactionFetchingCardState(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    transaction.reason
                )

                is State.TransactionInitializing -> State.TransactionInitializing(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    transaction.reason
                )

                is State.TransactionInitialized -> State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason,
                    false
                )

                is State.TransactionMessageFromReader -> State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason,
                    false
                )

                is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.descriptors,
                    current.context
                )

                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByApp(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )

                is State.SignatureCollecting -> State.SignatureCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload
                )

                is State.GratuityTypeNotSupported -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                else -> current
            }

            else -> current
        }

        else -> current
    }

    /**
     * The first SetReady after configuration comes from Configured; coming back from
     * WaitingForAmount only switches the text. Both wait in SwitchingToReady until onDisplayText
     * confirms.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState = when (current) {
        is State.Configured -> {
            // Called from the reducer itself, only on the step from Configured.
            DatecsV2CrashHub.onReaderReady(address)
            State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)
        }
        is State.WaitingForAmount -> State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

        // Already switching; keep the pending state.
        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, ready)
    }

    /**
     * Mirror of SetReady for the waiting-for-amount screen, reachable from Configured or Ready.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

        is State.Ready -> State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

        // Already switching; keep the pending state.
        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, amount)
    }

    /**
     * Stopping a completed transaction refreshes battery and card presence and ends at Configured,
     * from where SetReady or SetWaitingForAmount start the next cycle.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(current.info, current.configuration, current.stats)

        else -> throwIfConnected(current, transaction)
    }

    /**
     * Completes after the thank-you or the cancel text; an approved transaction may complete only
     * when detached. Other ids and states keep their state.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState = when (current) {
        is State.ThankYouMessageShown -> when (current.transaction.id) {
            transaction.transactionId -> State.TransactionCompleted(current.info, current.stats, current.configuration, current.transaction)
            else -> current
        }

        is State.PaymentCanceledMessageShown -> when (current.transaction.id) {
            transaction.transactionId -> State.TransactionCompleted(current.info, current.stats, current.configuration, current.transaction)
            else -> current
        }

        is State.TransactionApproved -> when (current.transaction.id) {
            transaction.transactionId ->
                if (current.isDetachedFromReader) {
                    State.TransactionCompletedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else {
                    // Thrown directly, whether or not the reader is connected.
                    throw UnexpectedActionForState(current, transaction)
                }
            else -> current
        }

        else -> current
    }

    /**
     * Updating starts only from Configured; mutate shows the message and onDisplayText moves to
     * UpdateStarted.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToUpdating(current.info, current.stats, current.configuration, updating.message)
        else -> throwIfConnected(current, updating)
    }

    /**
     * Progress is set only once, from the Preparing status of UpdateStarted, with empty results.
     * Other updating states throw if connected, and non-updating states ignore it.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                    current.info,
                    current.stats.copy(updateStatus = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)),
                    current.configuration
                )

                else -> current
            }

            else -> throwIfConnected(current, progress)
        }

        else -> current
    }

    /**
     * Only UpdateStarted can fail; other update reader states keep their state and the remaining
     * updating states throw if connected.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateFailed(current.info, current.stats, current.configuration, failed.error)
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, failed)
        }

        else -> current
    }

    /**
     * Restarting from a failure returns to UpdateStarted with the same stats; in UpdateStarted
     * only a Preparing status rebuilds the state.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState = when (current) {
        is State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(current.info, current.stats, current.configuration)
            else -> current
        }

        is State.UpdateFailed -> State.UpdateStarted(current.info, current.stats, current.configuration)
        else -> current
    }

    /**
     * Moves the update from start to batching mode; frames are then run one at a time through
     * UpdateRunCommand.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateBatch(current.info, current.stats, current.configuration)
            else -> throwIfConnected(current, batch)
        }

        else -> current
    }

    /**
     * Each update frame is stamped and sent by mutate on entering UpdateBatching, and
     * onUpdateBatchResponse returns to UpdateBatch once it is answered.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateBatching(current.info, current.stats, current.configuration, command.command)
            else -> throwIfConnected(current, command)
        }

        else -> current
    }

    /**
     * The reboot frame is sent on entering UpdateRebooting; after that, DisconnectTransport in a
     * rebooting update gives UpdateApplying and UpdateReconnect brings the reader back through
     * Unauthorized.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateRebooting(current.info, current.stats, current.configuration, rebooting.command)
            else -> throwIfConnected(current, rebooting)
        }

        else -> current
    }

    /**
     * A reboot that takes too long is turned into a full disconnect with reason Restarting.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateRebootTimeout): ReaderState =
        if (current is UpdateReaderStates.Rebooting) Disconnecting(ReaderDisconnectionReason.Restarting) else current

    /**
     * The reader message step ends when the transaction continues: the updated transaction goes
     * back to TransactionInitialized with descriptors and context kept.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateTransaction): ReaderState = when {
        current is TransactionMessageFromReader -> TransactionInitialized(
            current.info,
            current.stats,
            current.configuration,
            action.transaction,
            current.descriptors,
            current.context
        )
        else -> current
    }

    /**
     * Only UpdateApplying reconnects, through UpdateReconnecting, whose mutate calls
     * connectToTransport with the update flag set.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateReconnect): ReaderState = when (current)  {
        is ReaderState.Updating -> when (current) {
            is UpdateApplying -> UpdateReconnecting(current.info, current.stats, current.configuration)
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Every input the state machine reacts to. toString gives short names for the transition log,
     * mostly with the transaction id, and keeps byte arrays and configs out of it; SetReady and
     * SetWaitingForAmount keep the default toString.
     */
    sealed class Action {
        object Connect : Action() { override fun toString() = "Connect" }
        object Connected : Action() { override fun toString() = "Connected" }

        /**
         * In this class only listenPower posts it, always with an empty array, which Sleeping
         * keeps when the reader was still Connecting.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() { override fun toString() = "AwaitingRx" }

        object WakeUp : Action() { override fun toString() = "WakeUp" }
        /**
         * The chain is kept in AwaitingAwake when the reader is WakingUp.
         */
        class SendWakeupChain(val data : ByteArray) : Action() { override fun toString() = "SendWakeupChain" }
        /**
         * Asks for a full teardown through Disconnecting, whose mutate disconnects the transport.
         */
        data class Disconnect(val reason: ReaderDisconnectionReason) : Action() { override fun toString() = "Disconnect[Reason = $reason]" }
        /**
         * Moves the state on after a teardown, a reset or the first connection step, without
         * touching the transport itself.
         */
        data class DisconnectTransport(val reason: ReaderDisconnectionReason) : Action() { override fun toString() = "DisconnectTransport[Reason = $reason]" }
        /**
         * Carries a ReaderCommand that command() has no dedicated action for; the Request reducer
         * may send it but never changes the state.
         */
        class Request(val command: ReaderCommand) : Action() { override fun toString() = "Request" }
        /**
         * request is the sent frame for replies and null for events, which is what the batch
         * handlers test before matching sequences.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() { override fun toString() = "Response" }

        /**
         * Its reducer either checks the key through VerifyKey or applies it at once after pairing.
         */
        class SetEncryption(val encryption: ChannelEncryption) : Action() { override fun toString() = "SetEncryption" }
        object SetKeyIsInvalid : Action() { override fun toString() = "SetKeyIsInvalid" }

        /**
         * The timeout and not-sent actions are reduced the same way.
         */
        object CommandTimeout : Action() { override fun toString() = "CommandTimeout" }
        object CommandNotSent : Action() { override fun toString() = "CommandNotSent" }
        object CheckSleep : Action() { override fun toString() = "CheckSleep" }
        class ConfigurationStart(val message: String, val context:  ReaderConfigurator.ConfigurationContext) : Action() { override fun toString() = "StartConfiguration" }
        /**
         * context is stored with the batch and handed back through ConfigurationBatch.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() { override fun toString() = "ConfigurationBatch" }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() { override fun toString() = "ConfigurationBatchResult" }
        /**
         * Ends the configuration communication with the named commands, software update info and
         * PIN bypass support.
         */
        class FinishConfigurationCommand(val namedCommands: Map<String, NamedCommand>, val softwareUpdate: ReaderSoftwareUpdate, val pinByPassSupport: PinByPassSupported) : Action() { override fun toString() = "FinishConfigurationCommand" }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() { override fun toString() = "ConfigurationFailed" }
        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() { override fun toString() = "ConfigurationDone" }
        object SetNotConfiguredState : Action() {  override fun toString() = "SetNotConfiguredState" }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() { override fun toString() = "UpdateDescriptorsBatch" }
        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() { override fun toString() = "UpdateDescriptorsDone" }
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() { override fun toString() = "UpdateDescriptorsFailed" }
        /**
         * message is the text shown on the reader while switching to Ready.
         */
        class SetReady(val message: String) : Action()
        class SetWaitingForAmount(val message: String) : Action()


        /**
         * Accepted from idle states and idle points of an update.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {   override fun toString() = "StartTransaction[${transaction.id}]" }
        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {   override fun toString() = "TransactionApproved[$id]" }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() { override fun toString() = "DescriptorFetcherBatch" }
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() { override fun toString() = "SetHasDescriptors" }
        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() { override fun toString() = "DescriptorFetcherFailed" }

        /**
         * command is a builder, so the frame gets its sequence only when the reducer accepts the
         * request.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Action() { override fun toString() = "RequestGratuity[${transaction.id}]" }
        class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() { override fun toString() = "ShowGratuityErrorMessage[$id]" }
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "CancelGratuity[$id]" }
        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "FailGratuity[$id]" }
        class SetGratuityValue(val transaction: TransactionInfo) : Action() {  override fun toString() = "SetGratuityValue[${transaction.id}]" }
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {  override fun toString() = "SetFinalAmount[${transaction.id}]" }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() { override fun toString() = "SelectInstallment[$id]" }
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) : Action() {  override fun toString() = "WaitForInstallment[$id]" }
        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "FailInstallment[$id]" }
        /**
         * Same builder rule as the gratuity prompt: the frame is stamped when HasDescriptors
         * accepts it.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() { override fun toString() = "InitTransaction" }
        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() { override fun toString() = "InitTransactionFailed" }


		/**
		 * response holds the raw reader frames that become TransactionAuthRequired's response.
		 */
		class RequestAuth(
			val id: UUID,
			val config: TransactionConfig,
			val response: List<ByteArray>
		) : Action() {
			override fun toString(): String = "RequestAuth[$id]"
		}

		class RequestValidation(
			val id: UUID,
			val config: TransactionConfig,
			val response: List<ByteArray>,
		) : Action() {
			override fun toString(): String = "RequestValidation[$id]"
		}

		class UpdateTransaction(
			val transaction: TransactionInfo
		) : Action() {
			override fun toString(): String = "UpdateTransaction"
		}

		/**
		 * Both payloads default to null; a non-null approvedPayload changes how a failed,
		 * timed-out or disconnected batch frame ends.
		 */
		class TransactionAuthorizerBatch(
			val id: UUID,
			val commands: List<ParametrisedCommand>,
			val transactionConfig: TransactionConfig,
			val approvedPayload: TransactionApprovedPayload? = null,
			val declinedPayload: TransactionDeclinedPayload? = null,
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerBatch[$id]"
		}

		class TransactionAuthorizerBatchDone(
			val id: UUID
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
		}

		/**
		 * The builder is stamped and sent by mutate on entering TransactionAuthBatchWaiting.
		 */
		class TransactionAuthorizerRunCommand(
			val id: UUID,
			val command: ParametrisedCommand.Builder
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
		}

		/**
		 * sendAbort defaults to false; when set, a fast contactless request that is neither
		 * detached nor stopped cancels without the failure message.
		 */
		class TransactionAuthorizerFailed(
			val id: UUID,
			val reason: TransactionFailureReason,
			val sendAbort: Boolean = false
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFailed[$id]"
		}

		class TransactionAuthorizerFastContactLessRequest(
			val id: UUID
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
		}

		/**
		 * Puts the approval on hold until the reader's completion frame arrives.
		 */
		class TransactionAuthorizerFastContactlessApproveOnHold(
			val id: UUID,
			val approvedPayload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessApproveOnHold[$id]"
		}

		class TransactionAuthorizerFastContactlessDeclinedOnHold(
			val id: UUID,
			val declinedPayload: TransactionDeclinedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
		}

		/**
		 * The transaction carried here replaces the current one when the flow restarts at
		 * HasFinalAmount.
		 */
		class TransactionAuthorizerFastContactlessRestart(
			val transaction: TransactionInfo,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
		}

		class TransactionAuthorizerFastContactlessAbort(
			val id: UUID,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessAbort[$id]"
		}

		/**
		 * Completes a fast contactless approval whose approved text failed on the reader.
		 */
		class TransactionAuthorizerFcCompletedDetachedFromReader(
			val id: UUID,
			val approvedPayload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
		}

		class TransactionAuthorizerFastContactlessFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
		}

		class SetTransactionValidated(
			val id: UUID,
			val payload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String = "SetTransactionValidated[$id]"
		}

		class SetValidationFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "SetValidationFailed[$id]"
		}

		class TransactionValidationRestart(
			val transaction: TransactionInfo,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
		}

		/**
		 * message is shown on the reader while the signature is collected; merchant info and
		 * payload are kept in the collecting state.
		 */
		class TransactionRequireSignature(
			val id: UUID,
			val message: String,
			val merchantInfo: MerchantInfo,
			val payload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String = "TransactionRequireSignature[$id]"
		}

		class TransactionSignatureCollected(
			val id: UUID,
			val signature: Signature,
		) : Action() {
			override fun toString(): String = "TransactionSignatureCollected[$id]"
		}

		class TransactionSignatureFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionSignatureFailed[$id]"
		}

		class GetCardStatus(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "GetCardStatus[$transactionId]"
		}

		/**
		 * Carries the whole command, whose transaction id is checked and whose frame is sent by
		 * mutate.
		 */
		class ShowRemoveCardMessage(
			val command: RemoveCardCommand.ShowRemoveCardMessage
		) : Action() {
			override fun toString(): String = "ShowRemoveCardMessage"
		}

		class RemoveCard(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "RemoveCard[$transactionId]"
		}

		class ShowApprovedMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowApprovedMessage[$transactionId]"
		}

		class SetApprovedMessageShown(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
		}

		class ShowThankYouMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowThankYouMessage[$transactionId]"
		}

		class ShowPaymentCanceledMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
		}

		class CompleteTransaction(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "CompleteTransaction[$transactionId]"
		}

		/**
		 * showFailureMessage defaults to true and decides, once declined, whether the cancel text
		 * is shown on the reader.
		 */
		class CancelTransaction(
			val transactionId: UUID,
			val reason: TransactionFailureReason,
			val showFailureMessage: Boolean = true
		) : Action() {
			override fun toString(): String = "CancelTransaction[$transactionId]"
		}

		object StopTransaction : Action() {
			override fun toString(): String = "StopTransaction"
		}

		class SetUpdating(
			val message: String,
		) : Action() {
			override fun toString(): String = "SetUpdating"
		}

		/**
		 * Stamped and sent by mutate on entering UpdateBatching.
		 */
		class UpdateRunCommand(
			val command: ParametrisedCommand.Builder
		) : Action() {
			override fun toString(): String = "UpdateRunCommand"
		}

		/**
		 * Commands and context start the InProgress status with empty results.
		 */
		class UpdateSetInProgress(
			val commands: List<ParametrisedCommand>,
			val context: DatecsSoftwareUpdater.UpdateContext
		) : Action() {
			override fun toString(): String = "UpdateSetInProgress"
		}

		class UpdateSetFailed(
			val error: UpdateReaderError
		) : Action() {
			override fun toString(): String = "UpdateSetFailed"
		}

		object UpdateSetBatch : Action() {
			override fun toString(): String = "UpdateSetBatch"
		}

		object UpdateRestart : Action() {
			override fun toString(): String = "UpdateRestart"
		}

		/**
		 * The reboot frame, stamped and sent on entering UpdateRebooting.
		 */
		class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
			override fun toString(): String = "UpdateSetRebooting"
		}

		object UpdateReconnect : Action() {
			override fun toString(): String = "UpdateReconnect"
		}

		object UpdateRebootTimeout : Action() {
			override fun toString(): String = "UpdateRebootTimeout"
		}
	
    }
}
