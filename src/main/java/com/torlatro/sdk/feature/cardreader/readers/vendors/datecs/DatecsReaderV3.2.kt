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
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.PostOnlineAuthError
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
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.isPayPalTransaction
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.setPostOnlineAuthError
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.supportsCancelTxNoUI
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.toOfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCanceling
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCancelingNoUI
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionFailedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.GetCardStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetTransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetValidationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactLessRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessAbort
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessRestart
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFcCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFinishOfflineAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerParseOfflineOnlineAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionRequireSignature
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionSignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionSignatureFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionValidationRestart
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingCompletedEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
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
    private val dispatcher: CoroutineDispatcher,
    private val name: String,
    private val address: String,
    private val color: ReaderColor,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop = EventsLoop.readers,
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    private val logger = Log.DatecsReaderV3.get(address)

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

    /**
     * Replaced on every disconnect, and jobs launched into the old scope are cancelled along with
     * it.
     */
    private var scope: CoroutineScope = CoroutineScope(dispatcher + Job())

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
    private val userConfigObserver: StateObserver<UserConfig?> = StateObserver { userConfig = it }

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
                address,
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
        readerTransportRepository.disconnect(serialNumber, address)
        activeTransportType.value = null
        post(Action.DisconnectTransport(reason))
        // A fresh scope is needed because the old Job is cancelled and cannot launch new
        // coroutines.
        scope = CoroutineScope(dispatcher + Job())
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

    /**
     * Thrown only by onCardStatus, when a well-formed card status arrives in a state that neither
     * expects nor tolerates it.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    /**
     * Marks the card as not presented while keeping the state subtype and all its other fields, so
     * a removal never moves the flow forward by itself. States outside the listed ones, including
     * any without stats, come back unchanged.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )
        is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.ShowingRemoveCardMessage(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command
        )
        is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is DatecsReader.State.ShowingRemoveCardApprovedWithTip ->
            DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command
            )
        is DatecsReader.State.ShownRemoveCardApprovedWithTip ->
            DatecsReader.State.ShownRemoveCardApprovedWithTip(
                current.info,
                current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command
            )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats.copy(cardPresenceState = CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context
        )
        else -> current
    }

    /**
     * A valid card status reply has status 0 and exactly one data byte, and that byte sets the
     * card presence in the stats.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState = when {
        // Any malformed reply, whether it has a non-zero status or a size other than 1,
        // disconnects the reader whatever the current state. For example, status 0 with 2 bytes
        // still disconnects.
        response.status != 0 || response.size != 1 ->
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        else -> {
            // Only byte value 1 counts as inserted. 0, 2 or any other value gives NotPresented.
            val state = if (response[0] == 1.toByte()) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            // Each waiting state moves to its follow-up state and carries over every field.
            // Disconnecting and TransactionAuthOfflineAuthFinished absorb late replies without
            // change, and every other state throws.
            when (current) {
                is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )
                is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration
                )
                is DatecsReader.State.TransactionFetchingCardState -> DatecsReader.State.TransactionInitializing(
                    current.info,
                    current.stats.copy(cardPresenceState = state),
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    current.scheduledFailure
                )
                is DatecsReader.State.Disconnecting, is DatecsReader.State.TransactionAuthOfflineAuthFinished ->
                    current
                else -> throw UnexpectedResponseForState(current, response)
            }
        }
    }

    /**
     * Only Ready and WaitingForAmount record the charging flag. In every other state the update is
     * dropped, not queued.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState = when (current) {
        is DatecsReader.State.Ready -> DatecsReader.State.Ready(
            current.info,
            current.stats.copy(isCharging = isCharging),
            current.configuration
        )
        is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging = isCharging),
            current.configuration
        )
        else -> current
    }

    /**
     * Only DisplayingCheckValue reacts. Status 0 confirms, 9 maps to timeout, 18 maps to
     * rejection, and any other status fails pairing. Responses in other states are ignored.
     */
    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.DisplayingCheckValue -> when (command.status) {
            0 -> DatecsReader.State.CheckValueConfirmed
            9 -> DatecsReader.State.CheckValueTimeout
            18 -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }
        else -> current
    }

    /**
     * Collects one configuration reply. command is the one awaiting a reply, and may be null when
     * nothing is outstanding.
     */
    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command != null && command.sequence == response.sequence) {
        // Appends this reply's raw data to the results, so a list of two entries grows to three,
        // while commands and context stay as they are.
        DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    } else {
        // A null command or a sequence mismatch drops the response, so stale or duplicate replies
        // never enter the results.
        current
    }

    /**
     * Acts only in PairingStarted. Other states return unchanged before the status is even
     * checked.
     */
    private fun onConfirmShared(current: ReaderState, command: CroneCommand): ReaderState = when {
        current !is DatecsReader.State.PairingStarted -> current
        // A non-zero status ends pairing with PairingFailed.
        command.status != 0 -> DatecsReader.State.PairingFailed
        else -> {
            // Copies the payload into a new array of exactly command.size bytes, so ConfirmShared
            // holds its own bytes and does not read through the command.
            val bytes = ByteArray(command.size)
            command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
            DatecsReader.State.ConfirmShared(bytes)
        }
    }

    /**
     * Switches the transaction message to OnDeviceCVMRequired. A non-zero status is ignored and
     * leaves the state untouched.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            command.status != 0 -> current
            // From TransactionInitialized this starts the reader-message state, carrying over
            // descriptors and context.
            current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )
            // If that message is already showing, no new state is built, so a repeated
            // notification changes nothing.
            current is DatecsReader.State.TransactionMessageFromReader &&
                    current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired ->
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                    current.descriptors,
                    current.context
                )
            else -> current
        }
    }

    /**
     * Handles device info both at first contact, from Unknown, and during the stats refresh, from
     * FetchingBatteryStats.
     */
    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState = when {
        // A failed reply makes the reader Invalid, whatever the current state.
        command.status != 0 -> DatecsReader.State.Invalid
        else -> command.toDeviceInfo().let { info ->
            when {
                // Serial, capabilities and software are all required, and missing any one of them
                // marks the reader Invalid, even outside Unknown.
                info.serial == null || info.capabilities == null || info.software == null ->
                    DatecsReader.State.Invalid
                // Builds the reader info from the constructor's name and color plus the reported
                // fields. Two of the capability flags are fixed here, not taken from the device.
                current is DatecsReader.State.Unknown -> DatecsReader.State.NotConfigured(
                    CardReaderInfo(
                        ReaderModel.DatecsV3,
                        name,
                        color,
                        info.serial,
                        ReaderCapabilities(
                            info.capabilities.hasMagstripe,
                            info.capabilities.hasContactless,
                            true,
                            info.capabilities.isIntegratedReader,
                            false
                        ),
                        info.software,
                        info.dukptKsnSize,
                        info.safTag
                    )
                )
                // During the refresh only the battery level is taken, and the flow moves on to
                // fetching card presence.
                current is DatecsReader.State.FetchingBatteryStats -> DatecsReader.State.FetchingCardPresenceStats(
                    current.info,
                    current.configuration,
                    current.stats.copy(batteryState = info.batteryState)
                )
                else -> current
            }
        }
    }

    /**
     * Acts only in NonceShared. Success moves pairing to DisplayingCheckValue, and failure moves
     * it to PairingFailed.
     */
    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand): ReaderState = when {
        current !is DatecsReader.State.NonceShared -> current
        command.status != 0 -> DatecsReader.State.PairingFailed
        else -> DatecsReader.State.DisplayingCheckValue
    }

    /**
     * Acknowledges a screen display. The failure check comes first, so a failed display never
     * advances any flow.
     */
    private fun onDisplayScreen(current: ReaderState, command: CroneCommand): ReaderState = when {
        // Failure during ConfigurationStarting resets with the reader's status code, and failure
        // in any other state disconnects.
        command.status != 0 -> when (current) {
            is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.Resetting(command.status)
            else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }
        // A successful display completes each pending "showing" or "switching" state into its
        // shown or target state, keeping the shared fields.
        current is DatecsReader.State.ConfigurationFailing -> DatecsReader.State.ConfigurationFailed(
            current.info,
            current.error
        )
        current is DatecsReader.State.SwitchingToReady -> DatecsReader.State.Ready(
            current.info,
            current.stats,
            current.configuration
        )
        current is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.ConfigurationStarted(
            current.info,
            current.configurationContext
        )
        // Updating starts only after the screen switch is acknowledged.
        current is DatecsReader.State.SwitchingToUpdating -> DatecsReader.State.UpdateStarted(
            current.info,
            current.stats,
            current.configuration
        )
        current is DatecsReader.State.ShowingRemoveCardApprovedWithTip ->
            DatecsReader.State.ShownRemoveCardApprovedWithTip(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                current.command
            )
        current is DatecsReader.State.ShowingRemoveCardMessage -> DatecsReader.State.RemoveCardMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        current is DatecsReader.State.ShowingPaymentCanceledMessage -> DatecsReader.State.PaymentCanceledMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason
        )
        current is DatecsReader.State.SwitchingToWaitingForAmount -> DatecsReader.State.WaitingForAmount(
            current.info,
            current.stats,
            current.configuration
        )
        current is DatecsReader.State.ShowingThankYouMessage -> DatecsReader.State.ThankYouMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        // DisplayApprovedMessage moves to ShowingApprovedMessage, not to a shown state as the
        // other branches do.
        current is DatecsReader.State.DisplayApprovedMessage -> DatecsReader.State.ShowingApprovedMessage(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        // A pending failure turns the installment screen into a decline with no payload. Without
        // one, the flow waits for the installment choice.
        current is DatecsReader.State.ShowingWaitingForInstallmentMessage -> when {
            current.failure == null -> DatecsReader.State.WaitingForInstallment(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.options
            )
            else -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.failure
            )
        }
        else -> current
    }

    /**
     * Mirrors onDisplayScreen's failure handling for text displays, and otherwise only resolves
     * the gratuity error message.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> when (current) {
            is DatecsReader.State.ConfigurationStarting -> DatecsReader.State.Resetting(command.status)
            else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }
        // This branch must come before the plain gratuity branch below. A message with a pending
        // failure declines the transaction, and only one without a failure becomes
        // GratuityErrorMessageShown.
        current is DatecsReader.State.ShowingGratuityErrorMessage && current.failure != null ->
            DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.failure
            )
        current is DatecsReader.State.ShowingGratuityErrorMessage -> DatecsReader.State.GratuityErrorMessageShown(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.requestType,
            current.error
        )
        else -> current
    }

    /**
     * Handles descriptor fetch replies for a transaction, under the same sequence-match rule as
     * the configuration batch.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        // A missing command or a mismatched sequence leaves the state as it is, in every fetch
        // state.
        command == null || command.sequence != response.sequence -> current
        // A matching reply appends its raw data to the batch's results, and the commands stay
        // unchanged.
        current is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.commands,
            current.results + response.rawData()
        )
        // If the fetch was canceled, the first matching reply turns it into a decline carrying the
        // cancel reason and no payload.
        current is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            current.reason
        )
        else -> current
    }

    /**
     * Same accumulation as the configuration batch, but for firmware update descriptors, which
     * carry configuration and context rather than stats.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command != null && command.sequence == response.sequence) {
        // Only the results change. With one prior result and a matching reply, the batch now holds
        // two.
        DatecsReader.State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    } else {
        // A stale or unsolicited reply is ignored.
        current
    }

    /**
     * Bonding is finalized only after the check value was confirmed. Status 0 finishes pairing and
     * any other status fails it. Other states ignore the response.
     */
    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.CheckValueConfirmed -> when (command.status) {
            0 -> DatecsReader.State.PairingFinished
            else -> DatecsReader.State.PairingFailed
        }
        else -> current
    }

    /**
     * Only WaitingForGratuity reacts. Status 0 keeps that state so tip entry goes on. Any other
     * status ends at once in GratuityProvided with a zero value and GratuityStatus.GeneralError,
     * keeping the request type, max percentage and cents setting. All other states pass through
     * unchanged.
     */
    private fun onInitGratuity(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.WaitingForGratuity -> {
                if (response.status == 0) {
                    current
                } else {
                    DatecsReader.State.GratuityProvided(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        0L,
                        GratuityManager.GratuityStatus.GeneralError
                    )
                }
            }

            else -> current
        }

    /**
     * Valid only while TransactionInitializing; any other state throws. The status is checked
     * before scheduledFailure, so a failed init always gives TransactionInitializationFailed even
     * when a failure was scheduled. A successful init with a scheduled failure goes to
     * TransactionCanceling with false as its last argument.
     */
    private fun onInitTransaction(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        current is DatecsReader.State.TransactionInitializing ->
            if (response.status != 0) {
                DatecsReader.State.TransactionInitializationFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction
                )
            } else if (current.scheduledFailure != null) {
                DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.scheduledFailure,
                    false
                )
            } else {
                // Only this path carries descriptors and context forward; the failure and cancel
                // states are built without them.
                DatecsReader.State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context
                )
            }

        else -> throw UnexpectedResponseForState(
            current,
            response
        )
    }

    /**
     * Outside ConfirmShared the response is ignored. Inside it, status 0 yields the nonce and any
     * other status yields PairingFailed.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand) =
        if (current !is DatecsReader.State.ConfirmShared) {
            current
        } else {
            when {
                command.status == 0 -> {
                    // the nonce buffer has the command's size; payload bytes are copied into it
                    val nonce = ByteArray(command.size)
                    // Copies each payload byte to its own index in the new array, so NonceShared
                    // gets a fresh buffer rather than the command.
                    command.asSequence().forEachIndexed { index, byte -> nonce[index] = byte }
                    DatecsReader.State.NonceShared(nonce)
                }

                else -> DatecsReader.State.PairingFailed
            }
        }

    /**
     * The response content is not read. Moving from Finishing to Finished keeps transactionConfig
     * and onlineAuthEvent so later handlers can still see them.
     */
    private fun onOfflineAuthFinished(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        current is DatecsReader.State.TransactionAuthOfflineAuthFinishing ->
            DatecsReader.State.TransactionAuthOfflineAuthFinished(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )

        else -> current
    }

    /**
     * The status is tested before the state, so a nonzero status disconnects from any state, even
     * a canceled one. The four pre-confirmation states map to the same
     * TransactionConfirmedByReader. That state holds the transaction updated with the response's
     * CVM, the payment method parsed from the response and a one-item list with the raw response.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        response.status != 0 -> DatecsReader.State.Disconnecting(
            ReaderDisconnectionReason.UnexpectedReaderState
        )

        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.PinEntranceCanceledByReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        // While canceling, the state is kept, but the response's CVM is still passed to
        // transaction.mutate.
        current is DatecsReader.State.TransactionCanceling -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        current is DatecsReader.State.TransactionCancelingNoUI -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        current is DatecsReader.State.TransactionCanceled -> {
            current // ignore
        }

        // An online-auth request that arrives after offline auth has finished moves to
        // TransactionAuthOfflineTxCompleteFailed, keeping transactionConfig and onlineAuthEvent.
        current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
            DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
        }

        else -> throw UnexpectedResponseForState(
            current,
            response
        )
    }

    /**
     * Appends the response to the batch's events with a list plus, and moves to
     * TransactionAuthBatchStandby. Commands, results, both payloads and the cached order data
     * carry over unchanged. Any state passed in must already be a TransactionAuthBatch.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        return DatecsReader.State.TransactionAuthBatchStandby(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events + response,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData
        )
    }

    /**
     * Completing online PIN leads to TransactionAuthRequired holding the raw response. From a
     * normal entry, the cached order data is kept. From an entry the reader canceled, null and
     * true are passed in its place.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionAuthRequired(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    listOf(response.rawData()),
                    current.cachedOrderApiData
                )

            current is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    listOf(response.rawData()),
                    null,
                    true
                )

            (current is DatecsReader.State.TransactionValidating) -> current
            // If the completion arrives once validation has begun, it is ignored. Any other
            // unlisted state throws.
            current is DatecsReader.State.TransactionValidated -> current

            else -> throw UnexpectedResponseForState(
                current,
                response
            )
        }

    /**
     * The payload must have status 0 and exactly one byte. Anything else disconnects whatever the
     * state.
     */
    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ) = when {
        command.status == 0 && command.size == 1 -> {
            // The byte is stored in the digits position of the rebuilt state and replaces the
            // previous value rather than adding to it. For example, a one-byte payload of 3 in
            // PinEntrance rebuilds PinEntrance with 3 there. onPinEntranceStarted resets it to 0.
            val digit = command[0].toInt()

            when {
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntrance(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.descriptors,
                        current.context
                    )

                current is DatecsReader.State.PinEntranceCanceledByApp ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.descriptors,
                        current.context
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntrance(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.transactionConfig,
                        current.cachedOrderApiData
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.transactionConfig
                    )

                // A digit event after offline auth has finished gives the same TxCompleteFailed
                // state as a late online-auth request.
                current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
                    DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.onlineAuthEvent
                    )
                }

                (current is DatecsReader.State.Disconnecting) -> current

                else -> throw UnexpectedResponseForState(
                    current,
                    command
                )
            }
        }

        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * A nonzero status disconnects. Otherwise a reader-side cancel keeps the entered digits and
     * moves the offline or online PIN entry to its CanceledByReader state. Unlike the other PIN
     * handlers, unlisted states are returned unchanged instead of throwing.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand) =
        when {
            command.status != 0 ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

            current is DatecsReader.State.PinEntrance ->
                DatecsReader.State.PinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.descriptors,
                    current.context
                )

            current is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.OnlinePinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )

            // Entry the app has already canceled stays in that state; the reader's cancel adds
            // nothing.
            current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

            current is DatecsReader.State.PinEntranceCanceledByApp -> current

            else -> current
        }

    /**
     * The status is checked first, and a nonzero status disconnects. Starting PIN entry always
     * sets the digit value to 0. That includes a restart while already in PinEntrance, which
     * clears any digits entered before.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) =
        when {
            command.status != 0 ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

            current is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )

            current is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )

            // After the auth batch is done, PIN entry goes online: OnlinePinEntrance holding
            // transactionConfig and cached order data instead of descriptors and context.
            current is DatecsReader.State.TransactionAuthBatchDone ->
                DatecsReader.State.OnlinePinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.transactionConfig,
                    current.cachedOrderApiData
                )

            current is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )
            }

            current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
                DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.onlineAuthEvent
                )
            }

            // In these states a PIN start is out of order, so the reader is disconnected rather
            // than the handler throwing.
            current is DatecsReader.State.Unknown ||
                current is DatecsReader.State.TransactionCanceled ||
                current is DatecsReader.State.TransactionCanceling ||
                current is DatecsReader.State.TransactionCancelingNoUI ||
                current is DatecsReader.State.PinEntranceCanceledByApp ||
                current is DatecsReader.State.AttachedToTransport ||
                current is DatecsReader.State.TransactionInitializing -> {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }

            // Already disconnecting, so the state is kept. Any state not listed above throws.
            current is DatecsReader.State.Disconnecting -> current

            else -> throw UnexpectedResponseForState(
                current,
                command
            )
        }

    /**
     * Handles the pairing start while Unauthorized and the key check while VerifyKey; every other
     * state ignores the response.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand) =
        when {
            current is DatecsReader.State.Unauthorized -> {
                // Byte 0 (mac) and byte 1 (sub key length) must both exist, so fewer than two
                // bytes or a nonzero status fails pairing.
                if (command.status != 0 || command.size < 2) {
                    DatecsReader.State.PairingFailed
                } else {
                    // byte 1 holds the sub key length, the sub key follows from byte 2
                    val subKeyLength = command.get(1).toInt()
                    // Byte.toInt keeps the sign, so length bytes above 127 become negative and are
                    // rejected here. For a 10-byte payload, a length of 8 takes bytes 2 to 9,
                    // while a length of 9 is more than the 8 bytes left and fails.
                    if (subKeyLength < 0 || subKeyLength > command.size - 2) {
                        DatecsReader.State.PairingFailed
                    } else {
                        val subKeyBytes = command
                            .asSequence()
                            .drop(2)
                            .take(subKeyLength)
                        // The array has exactly subKeyLength slots, and take yields at most that
                        // many bytes, so the copy stays in bounds.
                        val subKey = ByteArray(subKeyLength)
                        subKeyBytes.forEachIndexed { index, byte -> subKey[index] = byte }
                        DatecsReader.State.PairingStarted(
                            keyType = command.get(0),
                            key = subKey
                        )
                    }
                }
            }

            // A nonzero status means the stored key was rejected. Status 0 moves to Unknown.
            current is DatecsReader.State.VerifyKey -> {
                if (command.status != 0) {
                    DatecsReader.State.InvalidKey
                } else {
                    DatecsReader.State.Unknown
                }
            }

            else -> current
        }

    /**
     * Tip completion is parsed the same way whether tipping was in progress or showing an amount
     * error, passing on the request parameters.
     */
    private fun onTippingCompleted(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.WaitingForGratuity -> {
                response.parseToGratuityProvided(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents
                )
            }

            current is DatecsReader.State.ShowingTippingAmountError ->
                response.parseToGratuityProvided(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents
                )

            // If the tip finishes while the gratuity is being canceled, the transaction is
            // declined with null and the cancel reason.
            current is DatecsReader.State.CancelingGratuity -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    current.reason
                )
            }

            else -> current
        }

    /**
     * Handles reader events while a tip is being entered. Only the two tipping states react, and
     * only when the response status is 0; a nonzero status and every other state return current
     * unchanged. All resulting states carry over requestType, maxPercentage, allowCents and
     * command, so the tipping screen keeps its setup across events.
     */
    private fun onTippingInProgress(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.WaitingForGratuity -> if (response.status == 0) {
            // Decodes the response once and reuses it for both the log line and the branch below,
            // so the logged event is the same one that drives the transition.
            val tippingEvent = response.toTippingEvent()
            logger.d("tippingEvent: $tippingEvent")
            // From WaitingForGratuity, both AmountError and PayWithError move to
            // TippingAmountErrorReceived with the event's error and style. Any other event stays
            // in WaitingForGratuity but stores the newest event in place of the previous one.
            when (tippingEvent) {
                is TippingEvent.AmountError -> DatecsReader.State.TippingAmountErrorReceived(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent.error,
                    tippingEvent.style
                )
                is TippingEvent.PayWithError -> DatecsReader.State.TippingAmountErrorReceived(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent.error,
                    tippingEvent.style
                )
                else -> DatecsReader.State.WaitingForGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent
                )
            }
        } else {
            // A nonzero status is ignored and the screen stays where it was.
            current
        }
        is DatecsReader.State.ShowingTippingAmountError -> if (response.status == 0) {
            // Unlike WaitingForGratuity, a PayWithError here is ignored and the state stays as it
            // is, while any other non-error event returns to WaitingForGratuity.
            when (val tippingEvent = response.toTippingEvent()) {
                is TippingEvent.AmountError -> {
                    // When the incoming error equals the v3ErrorType of the error already shown,
                    // the same state instance is returned instead of a new
                    // TippingAmountErrorReceived. For example, a second identical AmountError
                    // while that error is on screen changes nothing, but a different error starts
                    // a new received-error state.
                    if (tippingEvent.error == current.error.v3ErrorType) {
                        current
                    } else {
                        DatecsReader.State.TippingAmountErrorReceived(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.requestType,
                            current.maxPercentage,
                            current.allowCents,
                            current.command,
                            tippingEvent.error,
                            tippingEvent.style
                        )
                    }
                }
                is TippingEvent.PayWithError -> current
                else -> DatecsReader.State.WaitingForGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent
                )
            }
        } else {
            // Same rule as in WaitingForGratuity: a nonzero status leaves the error screen in
            // place.
            current
        }
        else -> current
    }

    /**
     * Handles the reader's acknowledgement of a cancel request. A PIN or online-PIN entry that the
     * app canceled returns to the matching entry state, ignoring the status. In
     * TransactionCanceling, status 30 ends in TransactionDeclined and any other status in
     * TransactionCanceled, both keeping reason and showFailureMessage. For example, status 0 there
     * gives TransactionCanceled. Any state not matched below throws.
     */
    private fun onTransactionCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceledByReader -> current
        is DatecsReader.State.TransactionCanceling -> if (command.status == 30) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        else DatecsReader.State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Same transitions as onTransactionCanceled, except the in-progress cancel must be
     * TransactionCancelingNoUI. A cancel started in TransactionCanceling therefore throws here,
     * and the reverse holds in the other handler.
     */
    private fun onTransactionCanceledNoUI(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceledByReader -> current
        is DatecsReader.State.TransactionCancelingNoUI -> if (command.status == 30) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        else DatecsReader.State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Maps a transaction-completed response for every state it may arrive in. Early states, from
     * initializing through PIN entry and reader confirmation, end as TransactionCanceledByReader:
     * the transaction is passed through markCanceled(), the payment method comes from the
     * response, and the raw response bytes are kept as a one-item list. Only the two states before
     * card reading pass PaymentMethod.Chip to toPaymentMethod; the others use its parameterless
     * form. Online-PIN and auth-batch states move to TransactionValidating with false. The
     * canceled-by-reader online-PIN branch also marks the transaction canceled and passes no
     * cachedOrderApiData. States whose result is already decided are returned unchanged. The
     * on-hold fast-contactless states release to their approved or declined counterparts, and
     * offline auth moves to TransactionOfflineTxCompleted. Configuration or Unknown states start a
     * disconnect, and any other state throws.
     */
    private fun onTransactionCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.Disconnecting -> current
        is DatecsReader.State.TransactionConfirmedByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.ConfigurationStarting, is DatecsReader.State.Unknown -> DatecsReader.State.Disconnecting(
            reason = ReaderDisconnectionReason.UnexpectedReaderState
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )

        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false,
            current.cachedOrderApiData
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            false,
        )
        is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false,
            current.cachedOrderApiData
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCancelingNoUI -> DatecsReader.State.TransactionCancelingNoUI(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage
        )
        is DatecsReader.State.TransactionValidating,
        is DatecsReader.State.TransactionValidated,
        is DatecsReader.State.TransactionAuthFastContactlessRequestSent,
        is DatecsReader.State.TransactionAuthFastContactlessApproved,
        is DatecsReader.State.TransactionApproved,
        is DatecsReader.State.DisplayApprovedMessage,
        is DatecsReader.State.SignatureCollecting,
        is DatecsReader.State.SignatureCollected,
        is DatecsReader.State.TransactionDeclined,
        is DatecsReader.State.TransactionCompletedDetachedFromReader -> current

        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> DatecsReader.State.TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )
        is DatecsReader.State.TransactionAuthOfflineAuthFinished -> DatecsReader.State.TransactionOfflineTxCompleted(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.onlineAuthEvent
        )
        is DatecsReader.State.TransactionAuthRequired -> when (response.status) {
            // A status 0 completion is rejected while authorization is still pending. Any other
            // status cancels the authorization, marks the transaction canceled and keeps the
            // response.
            0 -> throw UnexpectedResponseForState(current, response)
            else -> DatecsReader.State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        is DatecsReader.State.AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Shows the use-another-card message only when the status is 0 and the reader is in
     * TransactionInitialized; otherwise the current state is returned.
     */
    private fun onTryOtherCard(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when {
        // The status check comes first, so a nonzero status leaves every state unchanged, whatever
        // its type.
        command.status != 0 -> {
            current
        }
        // Because this negative type check precedes else, Kotlin smart-casts current to
        // TransactionInitialized in the else branch, which lets it read descriptors and context.
        current !is DatecsReader.State.TransactionInitialized -> {
            current
        }
        else -> {
            // The transaction is carried over unchanged rather than marked canceled, so the
            // payment can continue with another card.
            DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context,
            )
        }
    }

    /**
     * Acts only on status 0; any other status returns current at once. The prompt to insert the
     * card replaces whatever message was shown before.
     */
    private fun onTryOtherInterface(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = if (command.status == 0) {
        // Besides the two prompt cases, an offline authorization that has finished is turned into
        // TransactionAuthOfflineTxCompleteFailed with its onlineAuthEvent kept. All other states
        // are left as they are.
        when (current) {
            is DatecsReader.State.TransactionInitialized -> {
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                // Already showing a reader message: a new instance is built so the shown message
                // becomes InsertCard, even if a different prompt was displayed before.
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )
            }
            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
            else -> current
        }
    } else {
        // A nonzero status leaves any state untouched.
        current
    }

    class UnexpectedActionForState(current: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $current")

    /**
     * Keeps the state unchanged when there is no pending command or the sequences differ, so stray
     * or late responses are ignored. Otherwise the response's raw data is appended to the
     * in-progress results, and the commands and context are kept. With an open transaction the
     * state returns to TransactionStarted, otherwise to UpdateBatch.
     */
    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        if (command == null || command.sequence != response.sequence) return current

        val updateStatus = current.stats.updateStatus
        if (updateStatus !is DatecsSoftwareUpdater.Status.InProgress) {
            throw AssertionError("Not expected update status [$updateStatus] for current state [$current]")
        }
        val progress = DatecsSoftwareUpdater.Status.InProgress(
            updateStatus.results + response.rawData(),
            updateStatus.commands,
            updateStatus.context,
        )
        val stats = current.stats.copy(updateStatus = progress)
        val transaction = current.transaction
        return if (transaction != null) {
            DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, transaction)
        } else {
            DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
        }
    }

    /**
     * Builds the GratuityProvided state from the tipping event parsed from this command's data,
     * plus the transaction's request settings passed through unchanged.
     */
    private fun CroneCommand.parseToGratuityProvided(
        info: CardReaderInfo,
        stats: CardReaderStats,
        configuration: ReaderConfiguration,
        transaction: TransactionInfo,
        requestType: GratuityRequestType,
        maxPercentage: Int,
        allowCents: Boolean,
    ): DatecsReader.State.GratuityProvided {

        val tip = toTippingCompletedEvent()

        // Reader status codes: 0 ok, 9 timeout, 18 canceled, anything else is an error
        val gratuityStatus = when(status) {
            0 -> GratuityManager.GratuityStatus.Ok
            9 -> GratuityManager.GratuityStatus.Timeout
            18 -> GratuityManager.GratuityStatus.Canceled
            else -> GratuityManager.GratuityStatus.GeneralError
        }

        return DatecsReader.State.GratuityProvided(
            info,
            stats,
            configuration,
            transaction,
            requestType,
            maxPercentage,
            allowCents,
            tip.gratuityAmount,
            gratuityStatus,
            tip,
        )
    }

    /**
     * Routes every action through the events loop, so coroutine callbacks never change state from
     * their own thread.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Only Initial or Disconnected move to AttachedToTransport; a repeated Connect in any other
     * state leaves it unchanged.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState = when(current) {
        is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> current
    }

    /**
     * A successful reply is posted together with the original command, so reducers can match
     * sequence numbers. A null result counts as not sent. For commands without a response, success
     * posts nothing and any failure posts CommandNotSent.
     */
    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    when (val send = readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(Action.Response(command, send.response))
                        is Send.SendFailed, is Send.ReceiveFailed, null -> post(Action.CommandNotSent)
                        is Send.Timeout -> post(Action.CommandTimeout)
                    }
                } else {
                    when (val response =
                        readerTransportRepository.sendCommandWithoutResponse(serialNumber, command)) {
                        is SendWithoutResponse.Failed,
                        is SendWithoutResponse.Timeout,
                        null -> post(Action.CommandNotSent)
                        is SendWithoutResponse.Successful -> Unit
                    }
                }
            }
        }
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    /**
     * Returns the state unchanged when disconnected; used to reject actions that are only valid
     * before a connection exists.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected()) {
            throw UnexpectedActionForState(current, action)
        }
        return current
    }

    /**
     * Each emission records the value it replaces as the previous transport type before storing
     * the new one. Collection lasts as long as the scope does.
     */
    private fun updateTransportState() {
        readerTransportRepository
            .readerTransportTypeState(name)
            .onEach { newActiveTransport ->
                previousActiveTransportType = activeTransportType.value
                activeTransportType.value = newActiveTransport
            }
            .launchIn(scope)
    }

    private fun wakeUpReader(wakeupChain: ByteArray) {
        // Runs outside the command mutex, so a wake-up can overlap a command already in flight.
        scope.launch { readerTransportRepository.wakeUpReader(serialNumber) }
    }

    /**
     * Works purely by runtime type: each branch copies selected properties from the command into a
     * new Action and passes it to action. Commands that carry no data become data-free actions,
     * for example CheckSleep, Connect, WakeUp, SetKeyIsNotValid, SetNotConfigured,
     * StopTransaction, UpdateRestart and UpdateReconnect. Some mappings reshape the input:
     * Disconnect ignores anything the caller supplies and always becomes
     * Action.Disconnect(ReaderDisconnectionReason.UnexpectedReaderState).
     * FastContactlessDeclinedOnHold, FinishOfflineAuth and OfflineParseOnlineAuthEvent take
     * command.transaction.id rather than a top-level id. RemoveCardCommand.ShowRemoveCardMessage
     * passes the whole command object instead of unpacking it.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields, so amounts, payloads,
        // signatures and encryption settings do not reach the log from here. The call sits before
        // the when, so every command is recorded, including the accessibility commands that end in
        // an AssertionError and unknown ones that go to Action.Request. A Gratuity Failed and an
        // Installment Failed both log as Failed, because simpleName drops the enclosing type.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        // Kotlin tests these is-branches from top to bottom and takes the first match, so order
        // matters. The else branch must stay last, or every command would fall into
        // Action.Request. A command class that implemented two of the listed types would be
        // handled by whichever branch appears first. The when is used as the return expression, so
        // every branch must yield a Boolean. The throwing branch compiles because throw has type
        // Nothing. Several groups carry an id, and later branches mostly refer to the transaction
        // by that id.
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
            
            is ReaderConfigurator.Command.Start -> action(
                Action.ConfigurationStart(
                    command.message,
                    command.context
                )
            )
            is ReaderConfigurator.Command.Batch -> action(
                Action.ConfigurationBatch(
                    command.commands,
                    command.context
                )
            )
            is ReaderConfigurator.Command.BatchResult -> action(
                Action.ConfigurationBatchResult(
                    command.results,
                    command.context
                )
            )
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport,
                    command.storeAndForwardSupport
                )
            )
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(
                Action.UpdateDescriptorsBatch(
                    command.context,
                    command.commands
                )
            )
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(
                Action.UpdateDescriptorsFailed(
                    command.error,
                    command.message
                )
            )
            
            is TransactionReaderCommands.Start -> {
                // A transaction starts from the full transaction object only; later steps such as
                // Approved, Complete and Cancel identify it by command.id. A few later branches
                // send a whole transaction object again rather than an id: gratuity
                // SetGratuityValue, installment SetFinalAmount, TransactionPaymentMessagesManager
                // ContinueTransaction, and the fast-contactless and validation restarts. Keeping
                // ids and objects consistent between these paths is up to the components that
                // build the commands.
                action(Action.StartTransaction(command.transaction))
            }
            is TransactionReaderCommands.Approved -> {
                // This is the approval arriving through TransactionReaderCommands, forwarded as
                // the transaction id plus its payload. Approved payloads also travel through other
                // branches: TransactionAuthorizerReaderCommand.Batch carries both approved and
                // declined payloads, and the fast-contactless approve-on-hold and
                // completed-detached commands carry one each. Each of those produces its own
                // distinct Action, so changes to approval handling may need to cover all of these
                // entry points.
                action(Action.TransactionApproved(command.id, command.payload))
            }
            
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))
            
            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )
            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )
            is GratuityManager.Command.ShowAmountError -> action(
                Action.ShowTippingAmountError(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )
            is GratuityManager.Command.CloseTippingAmountError -> action(
                Action.CloseTippingAmountError(
                    command.transactionId
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(
                Action.CancelGratuity(
                    command.transactionId,
                    command.reason
                )
            )
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))
            
            is InstallmentManager.Command.WaitForInstallment -> action(
                Action.WaitForInstallment(
                    command.id,
                    command.options,
                    command.message
                )
            )
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            
            
            is DatecsTransactionsInitializer.Command.RunCommand -> action(
                Action.InitTransaction(
                    command.command,
                    command.context
                )
            )
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            
            is TransactionAuthorizerReaderCommand.Failed -> action(
                Action.TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort
                )
            )
            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                    command.cachedOrderApiData
                )
            )
            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                Action.TransactionAuthorizerRunCommand(
                    command.id,
                    command.command
                )
            )
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                Action.TransactionAuthorizerFastContactLessRequest(
                    command.id
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                Action.TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                Action.TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                Action.TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                Action.TransactionAuthorizerFastContactlessFailed(
                    command.id,
                    command.reason
                )
            )
            is TransactionAuthorizerReaderCommand.FinishOfflineAuth -> action(
                Action.TransactionAuthorizerFinishOfflineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )
            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent -> action(
                Action.TransactionAuthorizerParseOfflineOnlineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )
            
            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                Action.SetValidationFailed(
                    command.id,
                    command.reason
                )
            )
            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                Action.SetTransactionValidated(
                    command.id,
                    command.payload
                )
            )
            is TransactionValidatorStateReaderCommand.Restart -> action(
                Action.TransactionValidationRestart(
                    command.transaction,
                    command.failureReason
                )
            )
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))
            
            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                    command.readerPrompt
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(
                Action.TransactionSignatureCollected(
                    command.id,
                    command.signature
                )
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                Action.TransactionSignatureFailed(
                    command.transactionId,
                    command.reason
                )
            )
            
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                Action.ShowApprovedMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                Action.ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                Action.ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )
            
            is ManagerReaderCommand.SetReadyState -> action(
                Action.SetReady(
                    command.showIdle,
                    command.message,
                    command.readerPrompt
                )
            )
            is ManagerReaderCommand.SetWaitingAmount -> action(
                Action.SetWaitingForAmount(
                    command.message,
                    command.readerPrompt
                )
            )
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message, command.readerPrompt))
            
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            
            is TransactionReaderCommands.RequestAccessibilityMode, is TransactionReaderCommands.ConfigureAccessibilityMode, is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> {
                // All three accessibility commands share this branch through comma-separated
                // conditions. It throws rather than returning false. The JVM AssertionError is an
                // Error, not an Exception, so callers that catch only Exception will not intercept
                // it. Because the branch sits above else, these commands can never reach
                // Action.Request. Accessibility support for this reader would need real actions in
                // place of this throw, not only a change to the message.
                throw AssertionError("Not supported by external readers")
            }
            else -> !action(Action.Request(command))
        }
    }

    /**
     * The type of the last active transport (connected reader).
     */
    override var previousActiveTransportType: TransportType? = null

    // Sends the reader commands and posts the actions that a state transition calls for.
    private fun mutate(old: ReaderState, state: ReaderState) {
        // Many branches compare old with the new state's type. When old has the same type, the
        // command was already sent on entry and is not sent again.
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                if (old is ReaderState.Connecting) {
                    // Attaching straight from Connecting is an illegal transition. It fails with
                    // an AssertionError before any observer is added.
                    throw AssertionError("The state transition is not allowed")
                }

                // This registration is paired with the removal on Disconnected. Attaching again
                // after a disconnect registers the observer again.
                userConfigState.addObserver(userConfigObserver, loop)

                addTransportObserver()
            }
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> {
                // Connecting or update-reconnecting is only allowed from DeepSleep,
                // AttachedToTransport or UpdateApplying. Any other previous state throws.
                if (
                    old !is DatecsReader.State.DeepSleep && old !is DatecsReader.State.AttachedToTransport && old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                val isUpdatingReader = state is DatecsReader.State.UpdateReconnecting

                // For example, UpdateReconnecting reached from UpdateApplying calls
                // connectToTransport(true), and Connecting reached from AttachedToTransport calls
                // it with false.
                connectToTransport(isUpdatingReader)
            }
            is DatecsReader.State.ConfigurationStarting -> {
                // Sent on every entry, with no repeat check, and logged with the screen id.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfiguringReader.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.ConfiguringReader.id} screen")
            }
            is DatecsReader.State.Unknown -> when (old) {
                is DatecsReader.State.VerifyKey -> setTransportEncryption(old.encryption)
                else -> Unit
            }
            is DatecsReader.State.VerifyKey -> sendCommandToTransport(
                DatecsReaderCommand.VerifyKey(
                    kcv = state.encryption.kcv
                ).toCroneCommand(sequence.nextValue())
            )

            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect is posted.
                // The disconnect carries the Restarting reason.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 256).build()
                )
                post(Action.DisconnectTransport(ReaderDisconnectionReason.Restarting))
            }
            is DatecsReader.State.ConfigurationFailing -> {
                // Shows the confirmation status screen on every entry into ConfigurationFailing.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfirmationStatus.id))
                        .build()
                )
            }
            is DatecsReader.State.AwaitingAwake -> wakeUpReader(state.wakeUpChain)
            is DatecsReader.State.FetchingBatteryStats -> {
                // Requests reader info through the manager command set, converted with a new
                // sequence value.
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue(), true)
                )
            }
            is DatecsReader.State.FetchingCardPresenceStats -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 258).build()
                )
            }
            is DatecsReader.State.SwitchingToReady -> {
                // The Hello screen is shown only when entering from another state. Later updates
                // while in SwitchingToReady send nothing.
                val isStarting = old is DatecsReader.State.SwitchingToReady

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                // The waiting-for-amount screen is shown once on entry, as with SwitchingToReady.
                val isStarting = old is DatecsReader.State.SwitchingToWaitingForAmount

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                }
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                // The card state query goes out once on entry. Staying in the state does not poll
                // again.
                val isStarting = old is DatecsReader.State.TransactionFetchingCardState

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 258).build()
                    )
                }
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // Entering from WaitingForGratuity or ShowingTippingAmountError sends nothing, so
                // coming back from a tipping amount error does not resend the prompt. Any other
                // entry needs state.command and throws an AssertionError when it is null.
                when (old) {
                    is DatecsReader.State.WaitingForGratuity,
                    is DatecsReader.State.ShowingTippingAmountError -> Unit
                    else -> sendCommandToTransport(
                        state.command
                            ?: throw AssertionError("In app tipping not implemented for reader")
                    )
                }
            }
            is DatecsReader.State.CancelingGratuity -> {
                // The gratuity cancel command is sent once, when the state is first entered.
                val isStarting = old is DatecsReader.State.CancelingGratuity

                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1030).build()
                    )
                }
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingGratuityErrorMessage -> Unit
                    else -> {
                        // readerPrompt must be non-null here. A null prompt throws when this state
                        // is entered from any other state.
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1289)
                                .data(buildDisplayPromptPayload(state.readerPrompt!!))
                                .build()
                        )
                    }
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingWaitingForInstallmentMessage -> Unit
                    else -> {
                        // The installment wait is displayed with the Hello screen, sent once on
                        // entry.
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                                .build()
                        )
                    }
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                // state.command is sent as it is, with no new sequence value. The auth batch
                // command below, by contrast, is converted with a new sequence value.
                when (old) {
                    is DatecsReader.State.TransactionInitializing -> Unit
                    else -> sendCommandToTransport(state.command)
                }
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                when (old) {
                    is DatecsReader.State.TransactionAuthBatchWaiting -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Both app-cancel states share this branch. The repeat check looks for either
                // app-cancel state as the previous state.
                val isCanceled = old is DatecsReader.State.PinEntranceCanceledByApp ||
                    old is DatecsReader.State.OnlinePinEntranceCanceledByApp

                if (!isCanceled) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027)
                            .build()
                    )
                }
            }

            is DatecsReader.State.SignatureCollecting -> {
                // Shown on every entry into SignatureCollecting, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PleaseSign.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PleaseSign} screen")
            }
            is DatecsReader.State.WaitingCardStatus -> {
                // Card status is requested once on entry into WaitingCardStatus.
                when (old) {
                    is DatecsReader.State.WaitingCardStatus -> Unit
                    else -> {
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 258).build()
                        )
                    }
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                when (old) {
                    is DatecsReader.State.ShowingRemoveCardMessage -> Unit
                    else -> {
                        // Elvis binds tighter than the comparison, so tipping is true only for a
                        // GratuityInfo.Value whose amount is above zero. An amount of 150 picks
                        // RemoveCard, while 0, a null amount or any other gratuity kind picks
                        // ApprovedRemoveCard.
                        val isTipping = (state.transaction.gratuity as? GratuityInfo.Value)?.amount
                            ?: 0L > 0L
                        val text = when {
                            isTipping -> ReaderScreen.RemoveCard
                            else -> ReaderScreen.ApprovedRemoveCard
                        }.id
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(text))
                                .build()
                        )
                        logger.d("Displaying $text screen")
                    }
                }
            }
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> {
                // Sent once on entry. Later updates inside the state are ignored.
                when (old) {
                    is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> Unit
                    else -> {
                        sendCommandToTransport(
                            CommandBuilder(sequence.nextValue(), 1296)
                                .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                                .build()
                        )
                        logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                    }
                }
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // Uses the same tip test as above. This state has no repeat check, so its screen
                // is sent on every transition into it.
                val hasTipDetails =
                    (state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L > 0L
                val screen = when {
                    hasTipDetails -> ReaderScreen.ApprovedThankYouWithTip
                    else -> ReaderScreen.ApprovedThankYou
                }

                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                // Chooses screens the same way as DisplayApprovedMessage and also resends on every
                // transition.
                val hasTipDetails =
                    (state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L > 0L
                val screen = when {
                    hasTipDetails -> ReaderScreen.ApprovedThankYouWithTip
                    else -> ReaderScreen.ApprovedThankYou
                }

                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                // The payment cancelled screen is sent on every entry, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold,
            -> when (old) {
                is DatecsReader.State.TransactionAuthBatch -> old.events.map {
                    // Events gathered by the previous batch or standby state are posted in their
                    // stored order as responses with a null first argument. Arriving from any
                    // other state posts nothing.
                    Action.Response(null, it)
                }.forEach(::post)
                is DatecsReader.State.TransactionAuthBatchStandby -> old.events.map {
                    Action.Response(null, it)
                }.forEach(::post)
                else -> Unit
            }
            is DatecsReader.State.TransactionCanceling -> {
                // The transaction cancel command is sent once on entry. Repeated
                // TransactionCanceling states do not resend it.
                val isCanceling = old is DatecsReader.State.TransactionCanceling

                if (!isCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1027)
                            .build()
                    )
                }
            }
            is DatecsReader.State.TransactionCancelingNoUI -> {
                // Sent once on entry into TransactionCancelingNoUI.
                val isCanceling = old is DatecsReader.State.TransactionCancelingNoUI

                if (!isCanceling) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1034).build()
                    )
                }
            }
            is DatecsReader.State.TransactionCanceled -> {
                when (old) {
                    is DatecsReader.State.TransactionCanceling -> {
                        // The canceling state's completion event, if it has one, is posted once
                        // the cancel is done. A null event posts nothing, as does arriving from
                        // any other state.
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    is DatecsReader.State.TransactionCancelingNoUI -> {
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    else -> Unit
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                // Like SwitchingToReady, the Hello screen is shown only on first entry into
                // updating.
                val isStarting = old is DatecsReader.State.SwitchingToUpdating
                if (!isStarting) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.UpdateBatching -> {
                // Each update batch command is converted with a new sequence value, only on entry.
                when (old) {
                    is DatecsReader.State.UpdateBatching -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.UpdateRebooting -> {
                // The reboot command is sent once on entry, converted with a new sequence value.
                when (old) {
                    is DatecsReader.State.UpdateRebooting -> Unit
                    else -> sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // Reaching a detached state forces a disconnect with UnexpectedReaderState, posted
                // once on entry.
                when (old) {
                    is DatecsReader.State.TransactionCompletedDetachedFromReader -> Unit
                    else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
                }
            }
            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // Same as the completed case: one disconnect is posted on entry, and repeats are
                // ignored.
                when (old) {
                    is DatecsReader.State.TransactionFailedDetachedFromReader -> Unit
                    else -> post(Action.DisconnectTransport(ReaderDisconnectionReason.UnexpectedReaderState))
                }
            }
            is ReaderState.Disconnecting -> disconnectFromTransport(state.reason)
            is ReaderState.Disconnected -> userConfigState.removeObserver(userConfigObserver)
            is DatecsReader.State.TransactionAuthOfflineAuthFinishing -> {
                // Sent on every entry into offline auth finishing, with no repeat check.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1032).build()
                )
            }
            else -> Unit
        }
    }

    // Dispatches each action to its state transition.
    @Suppress("CyclomaticComplexMethod")
    internal fun reduce(current: ReaderState, action: Action): ReaderState {
        /**
         * Inside each branch, action is smart-cast to the matched subtype, so the call resolves to
         * the more specific private overload rather than back to this function; a branch whose
         * type has no specific overload would resolve here again and recurse without end. Every
         * new Action subtype needs both a branch and an overload.
         */
        return when (action) {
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
            is Action.TransactionApproved -> current.reduce(action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)
            is Action.ShowTippingAmountError -> reduce(current, action)
            is Action.CloseTippingAmountError -> reduce(current, action)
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
            is Action.ShowRemoveCardMessage -> current.reduce(action)
            is Action.SetTransactionValidated -> reduce(current, action)
            is Action.TransactionValidationRestart -> reduce(current, action)
            is Action.SetValidationFailed -> reduce(current, action)
            is Action.RemoveCard -> current.reduce(action)
            is Action.TransactionRequireSignature -> reduce(current, action)
            is Action.TransactionSignatureCollected -> reduce(current, action)
            is Action.TransactionSignatureFailed -> reduce(current, action)
            is Action.ShowApprovedMessage -> current.reduce(action)
            is Action.SetApprovedMessageShown -> current.reduce(action)
            is Action.ShowPaymentCanceledMessage -> current.reduce(action)
            is Action.ShowThankYouMessage -> current.reduce(action)
            is Action.CompleteTransaction -> reduce(current, action)
            is Action.CancelTransaction -> current.reduce(action)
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
            is Action.TransactionAuthorizerFinishOfflineAuth -> reduce(current, action)
            is Action.TransactionAuthorizerParseOfflineOnlineAuth -> reduce(current, action)
        }
    }

    /**
     * Handles CheckSleep, which needs no data from the action itself, only the current state.
     */
    private fun reduce(current: ReaderState, sleep: Action.CheckSleep): ReaderState {
        // Only DeepSleep changes: for example, DeepSleep becomes Connecting, so the reader goes
        // through connection again.
        return if (current is DatecsReader.State.DeepSleep) {
            DatecsReader.State.Connecting
        } else {
            // Any other state, such as one mid-transaction, is returned as the same instance,
            // making CheckSleep a no-op outside deep sleep.
            current
        }
    }

    /**
     * Turns a Disconnect request into a Disconnecting state that keeps the caller's reason.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState {
        // Initial, Disconnecting and Disconnected are returned unchanged, so a repeated Disconnect
        // never replaces the reason of a disconnect already under way and never restarts it from
        // an idle reader.
        if (current is ReaderState.Initial || current is ReaderState.Disconnecting || current is ReaderState.Disconnected) return current

        // Reached from any other state, connected or not, so a Disconnect during connecting or a
        // transaction also moves straight to Disconnecting.
        return DatecsReader.State.Disconnecting(disconnect.reason)
    }

    /**
     * Uses apply so the receiver state itself is returned when nothing is thrown, letting the call
     * sit inside an expression or chain.
     */
    private fun ReaderState.throwIfConnected(response: CroneCommand) = apply {
        // Throws only when isConnected() is true for this state; when it is false, the state
        // passes through untouched.
        if (isConnected()) throw UnexpectedResponseForState(this, response)
    }

    // Approved PayPal transactions complete detached from the reader instead of failing on disconnect.
    private fun reduce(
        current: ReaderState,
        transport: Action.DisconnectTransport
    ): ReaderState =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting

            is DatecsReader.State.FallingInSleep -> DatecsReader.State.DeepSleep

            is DatecsReader.State.TransactionValidating ->
                DatecsReader.State.TransactionValidating(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    response = current.response,
                    isDetachedFromReader = true,
                    cachedOrderApiData = current.cachedOrderApiData
                )

            is DatecsReader.State.TransactionValidated ->
                DatecsReader.State.TransactionValidated(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                    isDetachedFromReader = true
                )

            is DatecsReader.State.TransactionAuthFastContactlessRequestSent ->
                if (current.transaction.isPayPalTransaction()) {
                    // Only the PayPal path keeps the fast contactless request alive, copying it
                    // with isDetachedFromReader set and isTxStopped preserved. A non-PayPal transaction in
                    // this state ends as Disconnected with the transport's reason.
                    DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        isDetachedFromReader = true,
                        isTxStopped = current.isTxStopped
                    )
                } else DatecsReader.State.Disconnected(transport.reason)

            is DatecsReader.State.TransactionAuthBatchWaiting ->
                if (current.approvedPayload != null) {
                    // An approval already received while waiting on the batch is kept as
                    // approvedPayload in TransactionAuthFcFinishTxFailed, whatever the transaction
                    // type. Another disconnect from that state then detaches it for PayPal or
                    // disconnects it otherwise.
                    DatecsReader.State.TransactionAuthFcFinishTxFailed(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        approvedPayload = current.approvedPayload
                    )
                } else {
                    // With no approval yet there is nothing to carry over, so the waiting batch
                    // ends in Disconnected.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold ->
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    approvedPayload = current.approvedPayload
                )

            is DatecsReader.State.SignatureCollected ->
                DatecsReader.State.SignatureCollected(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    merchantInfo = current.merchantInfo,
                    payload = current.payload,
                    signature = current.signature,
                    isDetachedFromReader = true
                )

            is DatecsReader.State.TransactionApproved ->
                if (current.transaction.isPayPalTransaction()) {
                    // The error is set on the payload before that payload is placed into the
                    // detached state. Whatever reads TransactionCompletedDetachedFromReader
                    // therefore gets an approval marked as having lost the reader.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    // The detached state keeps transaction, config and the tagged payload. A
                    // further disconnect returns it unchanged through the
                    // TransactionCompletedDetachedFromReader branch, so the error is recorded only
                    // once.
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    // Non-PayPal approvals in this and the following post-approval states are not
                    // preserved. They end as Disconnected, carrying the transport's reason.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFcFinishTxFailed ->
                if (current.transaction.isPayPalTransaction()) {
                    // Here the finish-transaction step is the one that failed, so FINISH_TX_ERROR
                    // is recorded instead of READER_DISCONNECTED. This state's approval is held in
                    // approvedPayload, which becomes the detached payload.
                    current.approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.FINISH_TX_ERROR)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.approvedPayload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed ->
                if (current.transaction.isPayPalTransaction()) {
                    // Same detach as the finish-failure case, but tagged DISPLAY_SCREEN_ERROR,
                    // marking that showing the approved message had already failed.
                    current.approvedPayload.setPostOnlineAuthError(PostOnlineAuthError.DISPLAY_SCREEN_ERROR)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.approvedPayload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.DisplayApprovedMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    // DisplayApprovedMessage and the following display and card-removal states, up
                    // to CardIsRemoved, all share this branch shape: PayPal gets
                    // READER_DISCONNECTED and detaches, everything else disconnects.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingApprovedMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ApprovedMessageShown ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingRemoveCardApprovedWithTip ->
                if (current.transaction.isPayPalTransaction()) {
                    // The tip variants of the remove-card screen are handled exactly like the
                    // plain ones; their payload is tagged the same way.
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShownRemoveCardApprovedWithTip ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.ShowingRemoveCardMessage ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.RemoveCardMessageShown ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.CardIsRemoved ->
                if (current.transaction.isPayPalTransaction()) {
                    current.payload.setPostOnlineAuthError(PostOnlineAuthError.READER_DISCONNECTED)
                    DatecsReader.State.TransactionCompletedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload
                    )
                } else {
                    // CardIsRemoved is the last post-approval state handled here. After it, a
                    // detached state maps to itself and any state not listed falls to
                    // Disconnected.
                    DatecsReader.State.Disconnected(transport.reason)
                }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> current

            else -> DatecsReader.State.Disconnected(transport.reason)
        }

    /**
     * While in standby, every response is appended to events whatever its sequence, and the
     * command argument is not consulted. The state stays TransactionAuthBatchStandby, with
     * commands, results and payloads carried over unchanged.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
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
        cachedOrderApiData = current.cachedOrderApiData
    )

    /**
     * Matches a response to the outstanding command by sequence. For example, command sequence 5
     * with response sequence 5 moves to TransactionAuthBatch and appends response.rawData() to
     * results. Response sequence 6 instead keeps Waiting and appends the response itself to
     * events. A null command gives null on the left, which matches only a null response sequence.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = if (command?.sequence == response.sequence) {
        // Leaving Waiting drops the awaited command field, while approvedPayload, declinedPayload,
        // events and cachedOrderApiData carry over unchanged.
        DatecsReader.State.TransactionAuthBatch(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results + response.rawData(),
            events = current.events,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
            cachedOrderApiData = current.cachedOrderApiData
        )
    } else {
        // The unmatched response is stored as an event rather than a result. current.command, not
        // the command argument, stays as the awaited command, so later responses are still
        // compared against the same sequence.
        DatecsReader.State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            command = current.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
            cachedOrderApiData = current.cachedOrderApiData
        )
    }

    /**
     * Connecting, Sleeping, AwaitingAwake and UpdateReconnecting all become Unauthorized, the only
     * state in which StartPairing is sent by the request reducer. Every other state is returned
     * unchanged, so a repeated Connected does nothing.
     */
    private fun reduce(current: ReaderState, connected: Action.Connected): ReaderState =
        when (current) {
            // Connecting is matched by equality as a single object, while the other states here
            // are matched by type.
            DatecsReader.State.Connecting,
            is DatecsReader.State.Sleeping,
            is DatecsReader.State.AwaitingAwake ->
                DatecsReader.State.Unauthorized

            else -> when (current) {
                is DatecsReader.State.UpdateReconnecting ->
                    DatecsReader.State.Unauthorized

                else -> current
            }
        }

    /**
     * WakingUp and Rebooting ignore this action. Connecting becomes Sleeping holding rx.cnData.
     * Any other state becomes FallingInSleep, which the disconnect reducer later turns into
     * DeepSleep.
     */
    private fun reduce(current: ReaderState, rx: Action.AwaitingRx): ReaderState =
        when (current) {
            is ReaderState.WakingUp,
            is UpdateReaderStates.Rebooting ->
                current

            is DatecsReader.State.Connecting ->
                DatecsReader.State.Sleeping(cnValue = rx.cnData)

            else -> DatecsReader.State.FallingInSleep
        }

    // Sends the command only while the reader is in state T, otherwise drops it.
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(
        current: ReaderState,
        command: ReaderCommand
    ) = if (current is T) {
        // doSend is not wrapped here, so an IOException it throws propagates out through the
        // calling reduce.
        doSend(command)
    } else {
        // A dropped command is only logged at debug level. No error reaches the caller and the
        // state is not changed.
        logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
    }

    /**
     * Never changes state: it returns current as is, and its only effect is sending the command
     * when the current state allows it. Pairing commands are accepted in a fixed order matching
     * Unauthorized, PairingStarted, ConfirmShared, NonceShared and CheckValueConfirmed. Sending
     * ShareNonce while still in PairingStarted, for example, is dropped.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        // Used as a statement, so a command type with no branch here is neither sent nor logged.
        // DebugCommand is the only one sent in any state. GetInfo is sent only while the state is
        // ReaderState.Unknown, and each batch command only in its matching batch state.
        when (request.command) {
            is DatecsReaderCommand.StartPairing ->
                doSendIfInState<DatecsReader.State.Unauthorized>(current, request.command)

            is DatecsReaderCommand.ShareConfirm ->
                doSendIfInState<DatecsReader.State.PairingStarted>(current, request.command)

            is DatecsReaderCommand.ShareNonce ->
                doSendIfInState<DatecsReader.State.ConfirmShared>(current, request.command)

            is DatecsReaderCommand.DisplayCheckValue ->
                doSendIfInState<DatecsReader.State.NonceShared>(current, request.command)

            is DatecsReaderCommand.AutoConfirmCode ->
                doSendIfInState<DatecsReader.State.NonceShared>(current, request.command)

            is DatecsReaderCommand.FinalizeBonding ->
                doSendIfInState<DatecsReader.State.CheckValueConfirmed>(current, request.command)

            is DatecsReaderCommand.DebugCommand ->
                doSend(request.command)

            is ManagerReaderCommand.GetInfo ->
                doSendIfInState<ReaderState.Unknown>(current, request.command)

            is ReaderConfigurator.Command.BatchCommand ->
                doSendIfInState<DatecsReader.State.ConfigurationBatch>(current, request.command)

            is DatecsUpdateDescriptorsFetcher.Command.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchUpdateDescriptorsBatch>(current, request.command)

            is DatecsDescriptorsFetcherCommands.RunCommand ->
                doSendIfInState<DatecsReader.State.FetchDescriptorsBatch>(current, request.command)
        }
        // Returned whether the command was sent or dropped, so any resulting state change must
        // come from another reducer.
        return current
    }

    /**
     * The order of the branches matters: the state checks come before the validity check, so a
     * response that arrives in a batch, descriptor-fetching, auth or update state goes to that
     * state's handler even if isValid is false. Only responses outside those states are checked
     * for validity and dispatched by command code.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when {
        current is DatecsReader.State.ConfigurationBatch ->
            onConfigurationResponse(current, response.request, response.response)

        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(
            current, response.request, response.response
        )

        // DatecsDescriptorsFetcherStates is matched as a type, so any state of that type is sent
        // to onFetchDescriptorsResponse whatever its concrete class.
        current is DatecsDescriptorsFetcherStates ->
            onFetchDescriptorsResponse(current, response.request, response.response)

        // All three online-auth states share one handler, which receives the concrete state so it
        // can tell standby, waiting and active batches apart.
        current is DatecsReader.State.TransactionAuthBatch ->
            onOnlineAuthResponse(current, response.request, response.response)

        current is DatecsReader.State.TransactionAuthBatchStandby ->
            onOnlineAuthResponse(current, response.request, response.response)

        current is DatecsReader.State.TransactionAuthBatchWaiting ->
            onOnlineAuthResponse(current, response.request, response.response)

        current is DatecsReader.State.UpdateBatching ->
            onUpdateBatchResponse(current, response.request, response.response)

        // An invalid response outside the batch states ends the connection with
        // UnexpectedReaderState rather than being ignored.
        response.response.isValid.not() -> {
            logger.d("Not valid command received: ${response.response}")
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }

        else -> when (response.response.command) {
            // Each code maps to exactly one handler; a code not listed here falls to the else
            // branch, which logs it and returns the current state unchanged.
            257 -> onDeviceInfo(current, response.response)
            258 -> onCardStatus(current, response.response)
            1025 -> onInitTransaction(current, response.response)
            1027 -> onTransactionCanceled(current, response.response)
            1032 -> onOfflineAuthFinished(current, response.response)
            1033 -> onInitGratuity(current, response.response)
            1034 -> onTransactionCanceledNoUI(current, response.response)
            1153 -> onOnlineAuthRequired(current, response.response)
            1154 -> onTransactionCompleted(current, response.response)
            1155 -> onOnlinePinCompleted(current, response.response)
            1178 -> onPinEntranceStarted(current, response.response)
            1180 -> onPinEntranceCanceled(current, response.response)
            1183 -> onPinDigitEntered(current, response.response)
            // Two distinct codes share the same display-text handler.
            1281, 1289 -> onDisplayText(
                current, response.response
            )

            1296 -> onDisplayScreen(current, response.response)
            1712 -> onTippingCompleted(current, response.response)
            1713 -> onTippingInProgress(current, response.response)
            2049 -> onStartPairing(current, response.response)
            2050 -> onConfirmShared(current, response.response)
            2051 -> onNonceShared(current, response.response)
            2052 -> onDisplayCheckValue(current, response.response)
            2053 -> onFinalizeBonding(current, response.response)
            2054 -> onAutoConfirmCode(current, response.response)
            32932 -> onCompletePairing(current, response.response)
            // Three codes share onCardPresented and differ only in the CardPresenceState passed:
            // inserted, swiped or contactless read.
            33171 -> onCardPresented(current, CardPresenceState.CardInserted)
            33172 -> onCardRemoved(current, response.response)
            33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(current, response.response)
            33185 -> onTryOtherCard(current, response.response)
            33186 -> onTryOtherInterface(current, response.response)
            // Two codes reuse one handler with the charging flag set true or false instead of
            // reading it from the response.
            33431 -> onChargeStateChanged(current, isCharging = true)
            33432 -> onChargeStateChanged(current, isCharging = false)
            else -> current.also { logger.e("Unknown command received: ${response.response}") }
        }.also { CommandDebugger.onCommandResponse(response.response) }
    }

    /**
     * SetEncryption does different work depending on the phase. From Unauthorized it moves to
     * VerifyKey holding the encryption. From PairingFinished it applies the encryption to the
     * transport as a side effect and then resets to Unknown. Every other state ignores it.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.VerifyKey(encryption.encryption)
        is DatecsReader.State.PairingFinished -> {
            // This call runs inside the reducer before Unknown is returned, so this branch is not
            // free of side effects.
            setTransportEncryption(encryption.encryption)
            DatecsReader.State.Unknown
        }

        else -> current
    }

    /**
     * Only Unauthorized can become Invalid; anywhere else the action goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState = when (current) {
        is DatecsReader.State.Unauthorized -> DatecsReader.State.Invalid
        else -> throwIfConnected(current, invalid)
    }

    /**
     * A timed-out command normally forces a disconnect. The exception is a PayPal transaction that
     * has reached an outcome, which gets its own failed state so the result is not lost. For
     * example, TransactionAuthBatchWaiting with an approvedPayload and a PayPal transaction
     * becomes TransactionAuthFcFinishTxFailed, while the same state with a null approvedPayload
     * becomes Disconnecting.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting ->
            if (current.approvedPayload != null && current.transaction.isPayPalTransaction()) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            }
        // For DisplayApprovedMessage the payload is always present, so only the PayPal check
        // decides between the failed state and disconnecting.
        current is DatecsReader.State.DisplayApprovedMessage ->
            if (current.transaction.isPayPalTransaction()) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            }
        // A timeout while already disconnected or while an update reboots the reader keeps the
        // state, so a reboot is not turned into a disconnect.
        current is ReaderState.Disconnected || current is UpdateReaderStates.Rebooting -> current
        else ->
            DatecsReader.State.Disconnecting(
                ReaderDisconnectionReason.UnexpectedReaderState
            )
    }

    /**
     * A command that was never sent follows exactly the same mapping as a timeout.
     */
    private fun reduce(current: ReaderState, notSent: Action.CommandNotSent): ReaderState = when {
        current is DatecsReader.State.TransactionAuthBatchWaiting ->
            if (current.approvedPayload != null && current.transaction.isPayPalTransaction()) {
                DatecsReader.State.TransactionAuthFcFinishTxFailed(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, current.approvedPayload
                )
            } else {
                DatecsReader.State.Disconnecting(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            }
        current is DatecsReader.State.DisplayApprovedMessage ->
            if (current.transaction.isPayPalTransaction()) {
                DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed(
                    current.info, current.stats, current.configuration,
                    current.transaction, current.transactionConfig, current.payload
                )
            } else {
                DatecsReader.State.Disconnecting(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            }
        current is ReaderState.Disconnected || current is UpdateReaderStates.Rebooting -> current
        else ->
            DatecsReader.State.Disconnecting(
                ReaderDisconnectionReason.UnexpectedReaderState
            )
    }

    /**
     * Configuration can only begin from NotConfigured; in any other state the action is dropped
     * without error.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState = when (current) {
        is DatecsReader.State.NotConfigured ->
            DatecsReader.State.ConfigurationStarting(
                current.info, start.message, start.context
            )
        else -> current
    }

    /**
     * Each new batch starts with an empty list in the fourth slot rather than carrying anything
     * over from a previous ConfigurationResult. The configuration context is kept from the current
     * state and the action's own context is added.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationStarted ->
            DatecsReader.State.ConfigurationBatch(
                current.info, current.configurationContext, batch.commands, emptyList(), batch.context
            )
        is DatecsReader.State.ConfigurationResult ->
            DatecsReader.State.ConfigurationBatch(
                current.info, current.configurationContext, batch.commands, emptyList(), batch.context
            )
        else -> current
    }

    /**
     * A failure in any configuration phase collapses into ConfigurationFailing with the action's
     * error and message. Only the reader info is carried over.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationStarted ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        is DatecsReader.State.ConfigurationBatch ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        is DatecsReader.State.ConfigurationCommunicationFinished ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        is DatecsReader.State.ConfigurationResult ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        else -> current
    }

    /**
     * Finishing communication keeps only the reader info from the current state. The named
     * commands, software update, PIN-bypass and store-and-forward flags all come from the action.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationStarted ->
            DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport,
                command.storeAndForwardSupported
            )
        is DatecsReader.State.ConfigurationResult ->
            DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport,
                command.storeAndForwardSupported
            )
        else -> current
    }

    /**
     * The named commands and flags held by ConfigurationCommunicationFinished are not passed on;
     * FetchUpdateDescriptors is built only from info and the action's configuration. Reaching it
     * straight from ConfigurationStarted skips the communication-finished step.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationCommunicationFinished ->
            DatecsReader.State.FetchUpdateDescriptors(
                current.info, done.configuration
            )
        is DatecsReader.State.ConfigurationStarted ->
            DatecsReader.State.FetchUpdateDescriptors(
                current.info, done.configuration
            )
        else -> throwIfConnected(current, done)
    }

    /**
     * The batch's commands are dropped here. The result and context move into ConfigurationResult,
     * from which another batch or a finish can follow.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationBatch ->
            DatecsReader.State.ConfigurationResult(
                current.info, current.configurationContext, result.result, result.context
            )
        else -> throwIfConnected(current, result)
    }

    /**
     * Going back to NotConfigured after a failure makes ConfigurationStart acceptable again.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationFailed ->
            DatecsReader.State.NotConfigured(current.info)
        else -> throwIfConnected(current, state)
    }

    /**
     * As with configuration batches, the descriptor batch begins with an empty list next to the
     * incoming commands.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors ->
            DatecsReader.State.FetchUpdateDescriptorsBatch(
                current.info, current.configuration, batch.commands, emptyList(), batch.context
            )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Both the direct path and the batch path end in FetchingBatteryStats, with stats created from
     * the status the action reports.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone): ReaderState = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors ->
            DatecsReader.State.FetchingBatteryStats(
                current.info, current.configuration, CardReaderStats.create(updateStatus = done.status)
            )
        is DatecsReader.State.FetchUpdateDescriptorsBatch ->
            DatecsReader.State.FetchingBatteryStats(
                current.info, current.configuration, CardReaderStats.create(updateStatus = done.status)
            )
        else -> throwIfConnected(current, done)
    }

    /**
     * A failure while fetching update descriptors is reported through the same
     * ConfigurationFailing state as a configuration failure.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed): ReaderState = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        is DatecsReader.State.FetchUpdateDescriptorsBatch ->
            DatecsReader.State.ConfigurationFailing(
                current.info, failed.error, failed.message
            )
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction can start from Ready, WaitingForAmount or several update states, and each
     * becomes TransactionStarted. UpdateBatching is the exception: it stays in UpdateBatching,
     * keeping its in-flight command and attaching the transaction, so the running update batch is
     * not interrupted.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction): ReaderState = when (current) {
        is DatecsReader.State.Ready ->
            DatecsReader.State.TransactionStarted(
                current.info, current.stats, current.configuration, transaction.transaction
            )
        is DatecsReader.State.WaitingForAmount ->
            DatecsReader.State.TransactionStarted(
                current.info, current.stats, current.configuration, transaction.transaction
            )
        is DatecsReader.State.UpdateStarted ->
            DatecsReader.State.TransactionStarted(
                current.info, current.stats, current.configuration, transaction.transaction
            )
        is DatecsReader.State.UpdateFailed ->
            DatecsReader.State.TransactionStarted(
                current.info, current.stats, current.configuration, transaction.transaction
            )
        is DatecsReader.State.UpdateBatch ->
            DatecsReader.State.TransactionStarted(
                current.info, current.stats, current.configuration, transaction.transaction
            )
        is DatecsReader.State.UpdateBatching ->
            DatecsReader.State.UpdateBatching(
                current.info, current.stats, current.configuration, current.command, transaction.transaction
            )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Descriptor fetching for a transaction starts only once the final amount is known. The new
     * batch keeps the transaction and begins with an empty list.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is DatecsReader.State.HasFinalAmount ->
            DatecsReader.State.FetchDescriptorsBatch(
                current.info, current.stats, current.configuration, current.transaction, batch.commands, emptyList()
            )
        else -> throwIfConnected(current, batch)
    }

    /**
     * A failed descriptor fetch declines the transaction with a null in the fifth slot and the
     * failure's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is DatecsReader.State.HasFinalAmount ->
            DatecsReader.State.TransactionDeclined(
                current.info, current.stats, current.configuration, current.transaction, null, failed.reason
            )
        else -> throwIfConnected(current, failed)
    }

    /**
     * Descriptors that arrive after the fetch was canceled are discarded: the transaction is
     * declined with the reason stored at cancellation. From FetchDescriptorsBatch they are stored
     * in HasDescriptors.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is DatecsReader.State.FetchDescriptorsCanceled ->
            DatecsReader.State.TransactionDeclined(
                current.info, current.stats, current.configuration, current.transaction, null, current.reason
            )
        is DatecsReader.State.FetchDescriptorsBatch ->
            DatecsReader.State.HasDescriptors(
                current.info, current.stats, current.configuration, current.transaction, descriptors.descriptors
            )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * Acts only on `TransactionReaderStates`; any other state comes back unchanged, with no call
     * to `throwIfConnected`. The checks run in a fixed order: transaction id, then request type,
     * then reader software version, then the concrete state. So an unsupported or too-new tip type
     * is reported before the state is considered.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when (current) {
        is TransactionReaderStates -> when {
            // A gratuity request for another transaction is ignored and the state is kept, instead
            // of reaching `throwIfConnected`.
            current.transaction.id != gratuity.transaction.id -> current
            // Only the Total, Extra and Percent request types pass. Any other type becomes
            // `GratuityTypeNotSupported`, which carries the requested type, `maxPercentage` and
            // `allowCents` so the unmet request stays visible.
            gratuity.requestType !is GratuityRequestType.Total &&
                gratuity.requestType !is GratuityRequestType.Extra &&
                gratuity.requestType !is GratuityRequestType.Percent ->
                State.GratuityTypeNotSupported(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = gratuity.requestType,
                    maxPercentage = gratuity.maxPercentage,
                    allowCents = gratuity.allowCents
                )
            // `minPAVersionCode` is checked only for the three accepted types. For example, a
            // reader reporting `softwareVersionCode` 100 against a minimum of 120 gets
            // `GratuityTypeNotSupported`, while a reader at exactly 120 passes to the state
            // checks.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode ->
                State.GratuityTypeNotSupported(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = gratuity.requestType,
                    maxPercentage = gratuity.maxPercentage,
                    allowCents = gratuity.allowCents
                )
            // The new state takes the transaction from the action, not from the current state. The
            // gratuity command is converted with a fresh sequence number.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = gratuity.transaction,
                requestType = gratuity.requestType,
                maxPercentage = gratuity.maxPercentage,
                allowCents = gratuity.allowCents,
                command = gratuity.command.toCroneCommand(sequence.nextValue())
            )
            // After a gratuity error message has been shown, the same request can start over. Each
            // retry builds its command with a new sequence number.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = gratuity.transaction,
                requestType = gratuity.requestType,
                maxPercentage = gratuity.maxPercentage,
                allowCents = gratuity.allowCents,
                command = gratuity.command.toCroneCommand(sequence.nextValue())
            )
            // Declined, failing and completed transactions keep their state
            current is State.TransactionDeclined ||
                current is TransactionReaderStates.Failing ||
                current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    /**
     * The reason comes from the action. Request type, `maxPercentage` and `allowCents` are copied
     * from the `CancelGratuityRequested` state so the cancel can refer to the original request.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when (current) {
        is State.CancelGratuityRequested -> when {
            // Unlike `RequestGratuity`, an id mismatch here is not ignored; it goes to
            // `throwIfConnected`.
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.CancelingGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                reason = gratuity.reason
            )
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * A gratuity failure ends the transaction as `TransactionDeclined` with the action's reason.
     * The positional `null` fills the parameter between `transaction` and `reason`. It applies
     * both before a tip was requested (`TransactionStarted`) and after one was given
     * (`GratuityProvided`).
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        current is State.TransactionStarted -> when {
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = gratuity.reason
            )
        }
        // Gives the same declined result as the `TransactionStarted` branch, only from the state
        // reached after a tip was provided.
        current is State.GratuityProvided -> when {
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = gratuity.reason
            )
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * Three states can accept a gratuity value, and in each one the action's transaction replaces
     * the current one. Only the `GratuityProvided` branch forwards `tippingCompletedEvent`; the
     * other two leave it to the constructor default.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState = when {
        current is State.TransactionStarted -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction
            )
        }
        current is State.GratuityProvided -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction,
                tippingCompletedEvent = current.tippingCompletedEvent
            )
        }
        // An unsupported tip type does not stall the payment. Once a value is set for the same
        // transaction, it moves on to `HasGratuityValue` like the other paths.
        current is State.GratuityTypeNotSupported -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction
            )
        }
        else -> throwIfConnected(current, value)
    }

    /**
     * Error text, display message and reader prompt come from the action. The gratuity request
     * fields are copied so a later `RequestGratuity` can be rebuilt from the resulting state.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        current is State.GratuityProvided -> when {
            current.transaction.id != message.id -> throwIfConnected(current, message)
            else -> State.ShowingGratuityErrorMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                error = message.error,
                message = message.message,
                readerPrompt = message.readerPrompt
            )
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Lenient like `RequestGratuity`: a wrong id or any other state returns the current state. The
     * pending `command` is kept so the tip entry can resume after the error closes.
     */
    private fun reduce(current: ReaderState, e: Action.ShowTippingAmountError): ReaderState = when (current) {
        is State.TippingAmountErrorReceived -> when {
            current.transaction.id != e.id -> current
            else -> State.ShowingTippingAmountError(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                error = e.error,
                message = e.message,
                readerPrompt = e.readerPrompt,
                command = current.command
            )
        }
        else -> current
    }

    /**
     * Goes back to waiting for the gratuity with the command already stored, so no new sequence
     * number is used. There is no id check, and the trailing positional `null` fills the last
     * `WaitingForGratuity` parameter.
     */
    private fun reduce(current: ReaderState, e: Action.CloseTippingAmountError): ReaderState = when (current) {
        is State.ShowingTippingAmountError -> State.WaitingForGratuity(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            requestType = current.requestType,
            maxPercentage = current.maxPercentage,
            allowCents = current.allowCents,
            command = current.command,
            null
        )
        else -> current
    }

    /**
     * Installment failure declines the transaction with the action's reason. It applies either
     * before the installment prompt (`HasGratuityValue`) or while waiting for a choice
     * (`WaitingForInstallment`).
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = installment.reason
            )
        }
        current is State.WaitingForInstallment -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = installment.reason
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Starts the installment step after the gratuity value is known. The action's options and
     * message become `options` and `message`, and the last parameter is passed as `null`.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.ShowingWaitingForInstallmentMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                options = installment.options,
                message = installment.message,
                null
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Records the chosen installment option. It is accepted only in `WaitingForInstallment` with a
     * matching transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment): ReaderState = when {
        current is State.WaitingForInstallment -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.InstallmentSelected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                option = installment.option
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * There are two ways to reach the final amount: straight from `HasGratuityValue` when no
     * installment is chosen, or from `InstallmentSelected`. In both, the action's transaction
     * replaces the current one.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != amount.transaction.id -> throwIfConnected(current, amount)
            else -> State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        }
        current is State.InstallmentSelected -> when {
            current.transaction.id != amount.transaction.id -> throwIfConnected(current, amount)
            else -> State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        }
        else -> throwIfConnected(current, amount)
    }

    /**
     * Starts the transaction from `HasDescriptors` without an id check. It carries the descriptors
     * and the action's context forward, and builds the init command with the next sequence number.
     */
    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = transaction.context,
            command = transaction.command.toCroneCommand(sequence.nextValue())
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Authorisation can be requested whether the reader confirmed or cancelled the transaction.
     * Both paths store the action's config as `transactionConfig` and its response as
     * `onCardScanActions`.
     */
    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is State.TransactionConfirmedByReader -> when {
            current.transaction.id != auth.id -> throwIfConnected(current, auth)
            else -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = auth.config,
                response = auth.response
            )
        }
        // A transaction the reader cancelled still moves to `TransactionAuthRequired` when the ids
        // match, the same as a confirmed one.
        current is State.TransactionCanceledByReader -> when {
            current.transaction.id != auth.id -> throwIfConnected(current, auth)
            else -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = auth.config,
                response = auth.response
            )
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Only a reader-cancelled transaction can move to validation this way. The action's response
     * becomes `response`, and the last flag is passed as `false`.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is State.TransactionCanceledByReader -> when {
            current.transaction.id != validation.id -> throwIfConnected(current, validation)
            else -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = validation.config,
                response = validation.response,
                false
            )
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * Only a sleeping reader starts waking, carrying its `cnValue` forward. In any other state the
     * action is a no-op, so repeated wake-ups do nothing.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp): ReaderState = when {
        current is State.Sleeping -> State.WakingUp(current.cnValue)
        else -> current
    }

    /**
     * The wake-up chain may only be sent while waking. Its data is kept in `AwaitingAwake` for the
     * next step.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain): ReaderState = when {
        current is State.WakingUp -> {
            State.AwaitingAwake(chain.data)
        }
        else -> throwIfConnected(current, chain)
    }

    /**
     * Neither branch checks the transaction id. A failed init declines the transaction with the
     * action's reason, both before and after a `TransactionInitializationFailed` state.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when {
        current is State.HasDescriptors -> State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            null,
            reason = failed.reason
        )
        current is State.TransactionInitializationFailed -> State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            null,
            reason = failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * Lenient: a wrong id or an unlisted state returns the current state. For a cancelled auth,
     * the batch is not run; the transaction goes to validation with a one-item `response` list
     * built from the stored event.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is State.TransactionAuthCanceled -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                response = listOf(current.event.rawData()),
                false
            )
        }
        // Starts a fresh batch with the action's commands and empty results and events. It stores
        // the approved and declined payloads and `cachedOrderApiData` for use once the batch
        // finishes.
        current is State.TransactionAuthRequired -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
                cachedOrderApiData = batch.cachedOrderApiData
            )
        }
        // Gives the same new batch as the `TransactionAuthRequired` branch, but from the state
        // after a fast contactless request was sent.
        current is State.TransactionAuthFastContactlessRequestSent -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
                cachedOrderApiData = batch.cachedOrderApiData
            )
        }
        else -> current
    }

    /**
     * Marks one command as pending, while commands, results, events, payloads and cached data
     * carry over unchanged. It has no id check and works both from a new batch and from standby
     * between commands.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when {
        current is State.TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        // Standby resumes the same batch: the next command becomes pending and the results
        // collected so far are kept.
        current is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
            commands = current.commands,
            results = current.results,
            events = current.events,
            command = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> throwIfConnected(current, command)
    }

    /**
     * Maps an authorizer failure to a terminal or canceling state, choosing by state kind and then
     * by flags, with the first matching branch winning.
     */
    private fun reduce(current: ReaderState, failed: TransactionAuthorizerFailed) = when {
        // Only an authorizer state for the same transaction reacts; any other state, or a failure
        // for another transaction id, is returned untouched.
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            // Detachment is checked before isTxStopped, so a detached and stopped request still
            // ends as TransactionFailedDetachedFromReader. Example: attached, not stopped,
            // sendAbort false, reader supports cancel without UI, so the result is
            // TransactionCancelingNoUI.
            current is State.TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                // A request sent after the transaction was already stopped is declined directly
                // rather than canceled.
                current.isTxStopped -> TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
                // When the failure asks for an abort, this is the only canceling branch that
                // passes false in the sixth position and carries transactionConfig along; the
                // other canceling branches pass true and null.
                failed.sendAbort -> TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    false,
                    null,
                    current.transactionConfig
                )
                // supportsCancelTxNoUI decides from the reader info whether the UI-less canceling
                // state is used; the else branch falls back to the regular canceling state with
                // the same arguments.
                current.info.supportsCancelTxNoUI() -> TransactionCancelingNoUI(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null,
                    null,
                )
                else -> TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null,
                    null,
                )
            }
            // An approval held on the reader cannot be canceled any more, so a failure here ends
            // in either a detached failure or a decline, never a canceling state.
            current is State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
            }
            // Same rule as the on-hold state: an already approved fast-contactless transaction is
            // either failed as detached or declined.
            current is State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
            }
            (current is State.TransactionAuthRequired && current.isTxStopped) || current is State.TransactionAuthCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            else -> when {
                // Any other authorizer state for this transaction is canceled. Arguments past the
                // seventh are left to their defaults here, unlike the fast-contactless request
                // branches, which pass them explicitly.
                current.info.supportsCancelTxNoUI() -> TransactionCancelingNoUI(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null
                )
                else -> TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null,
                )
            }
        }
        else -> current
    }

    // Readers that are still attached end up with a plain decline.
    private fun reduce(current: ReaderState, failed: TransactionAuthorizerFastContactlessFailed) = when {
        // The inner when produces a state only for detached fast-contactless states; every null
        // result, including any authorizer state not listed, falls through the elvis to
        // TransactionDeclined. For example, a detached TransactionAuthFastContactlessRequestSent
        // is still declined, because it is not one of the three kinds checked.
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            // A declined fast-contactless state that has lost the reader gets the detached
            // failure, keeping failed.reason.
            current is State.TransactionAuthFastContactlessDeclined -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            // Detached approve-on-hold states also become detached failures.
            current is State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            // Detached approved states also become detached failures.
            current is State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            else -> null
        } ?: TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason
        )
        else -> current
    }

    /**
     * Moves a batch or standby batch to BatchDone with no transaction id check, copying
     * cachedOrderApiData so it survives the transition.
     */
    private fun reduce(current: ReaderState, done: TransactionAuthorizerBatchDone) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * Starts the fast-contactless path only from TransactionAuthRequired for the same transaction.
     */
    private fun reduce(current: ReaderState, request: TransactionAuthorizerFastContactLessRequest) = when {
        // isTxStopped is copied over because the authorizer-failure reducer reads it on the new
        // state to choose decline over cancel.
        current is State.TransactionAuthRequired && current.transaction.id == request.id ->
            State.TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        else -> current
    }

    /**
     * An abort only matters after finishing the fast-contactless transaction has failed; the
     * result is always the detached failure carrying abort.failureReason.
     */
    private fun reduce(current: ReaderState, abort: TransactionAuthorizerFastContactlessAbort) = when {
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == abort.id -> {
            TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                abort.failureReason,
            )
        }
        else -> current
    }

    /**
     * Handles completion reported after the reader is gone, which applies only when showing the
     * approved message failed.
     */
    private fun reduce(
        current: ReaderState,
        reader: TransactionAuthorizerFcCompletedDetachedFromReader
    ) = when {
        // The approved payload comes from the action, not from the current state, and becomes the
        // payload of TransactionCompletedDetachedFromReader.
        current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed && current.transaction.id == reader.id ->
            TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reader.approvedPayload,
            )
        else -> current
    }

    /**
     * Puts a batch or standby batch on hold as approved with no id check, storing the action's
     * approvedPayload and passing false as the last argument. Online PIN entry and an existing
     * approve-on-hold state are kept as they are; anything else goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, hold: TransactionAuthorizerFastContactlessApproveOnHold) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * Mirror of the approve-on-hold reducer for declines: same source states, the declined payload
     * is stored, and the same states are tolerated or passed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, hold: TransactionAuthorizerFastContactlessDeclinedOnHold) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * Restarts after a fast-contactless decline, matching on the id of the transaction carried by
     * the action.
     */
    private fun reduce(current: ReaderState, restart: TransactionAuthorizerFastContactlessRestart) = when {
        // The action's transaction replaces the current one on restart, so the restart can start
        // over with a different transaction object for the same id.
        current is State.TransactionAuthFastContactlessDeclined && current.transaction.id == restart.transaction.id ->
            when {
                // Without a reader there is nothing to restart on, so the restart reason becomes a
                // detached failure.
                current.isDetachedFromReader -> {
                    // An attached reader goes back to HasFinalAmount, which takes only info,
                    // stats, configuration and the transaction, so transactionConfig is dropped at
                    // this point.
                    TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason
                    )
                }
                else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
            }
        else -> current
    }

    /**
     * Begins finishing offline authorization from either the plain auth-required state or a sent
     * fast-contactless request for the same transaction.
     */
    private fun reduce(current: ReaderState, auth: TransactionAuthorizerFinishOfflineAuth) = when {
        // The onlineAuthEvent from the action is stored on the new state so a later step can use
        // it.
        current is State.TransactionAuthRequired && current.transaction.id == auth.id -> {
            State.TransactionAuthOfflineAuthFinishing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
            )
        }
        // Same result as the previous branch, so an offline finish can overtake a fast-contactless
        // request that is still pending.
        current is State.TransactionAuthFastContactlessRequestSent && current.transaction.id == auth.id -> {
            State.TransactionAuthOfflineAuthFinishing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
            )
        }
        else -> current
    }

    /**
     * Parses the online authorization event once the offline transaction has completed for the
     * same id.
     */
    private fun reduce(current: ReaderState, auth: TransactionAuthorizerParseOfflineOnlineAuth) = when {
        current is State.TransactionOfflineTxCompleted && current.transaction.id == auth.id -> {
            // Expects the first element to exist and to be a ByteArray; an empty event makes the
            // index throw and any other element type makes the cast throw.
            val onlineAuthEvent: ByteArray = auth.onlineAuthEvent[0] as ByteArray
            // Both the raw event and the receipt data decoded from its first element are kept on
            // the new state.
            State.TransactionAuthParseOnlineAuthEventDone(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
                onlineAuthEvent.toOfflineReceiptData(),
            )
        }
        else -> current
    }

    /**
     * Marks validation as succeeded for the same transaction, attaching the validation payload
     * from the action.
     */
    private fun reduce(current: ReaderState, validated: SetTransactionValidated) = when {
        // isDetachedFromReader is carried over so later steps can still route a detached
        // transaction correctly.
        current is State.TransactionValidating && current.transaction.id == validated.id -> TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            validated.payload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        else -> current
    }

    /**
     * Restart after validation follows the same rules as the fast-contactless restart, but it
     * starts from TransactionValidating.
     */
    private fun reduce(current: ReaderState, restart: TransactionValidationRestart) = when {
        // Matches on the id of the action's transaction, which then replaces the current one in
        // HasFinalAmount.
        current is State.TransactionValidating && current.transaction.id == restart.transaction.id -> when {
            // A detached validation cannot restart on the reader, so it fails with the restart's
            // failureReason.
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                restart.failureReason
            )
            else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
        }

        else -> current
    }

    /**
     * Enters signature collection from either a validated transaction or an approved
     * fast-contactless one, with no transaction id check; any other state is passed to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, signature: TransactionRequireSignature) = when (current) {
        is State.TransactionValidated -> {
            // Merchant info, payload, message and reader prompt all come from the action, so
            // nothing from the validated state besides the common fields is carried over.
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
                signature.readerPrompt,
            )
        }
        is State.TransactionAuthFastContactlessApproved -> {
            // Same construction as the validated branch, so both approval paths reach an identical
            // signature-collecting state.
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
                signature.readerPrompt,
            )
        }
        else -> throwIfConnected(current, signature)
    }

    /**
     * Stores a collected signature for the matching transaction, keeping merchantInfo and payload
     * from the collecting state and adding the action's signature, with false as the last
     * argument.
     */
    private fun reduce(current: ReaderState, collected: TransactionSignatureCollected) = when {
        current is State.SignatureCollecting && current.transaction.id == collected.id -> State.SignatureCollected(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.merchantInfo,
            current.payload,
            collected.signature,
            false,
        )
        else -> current
    }

    /**
     * Any signature-collector state for the same transaction is declined on signature failure,
     * with no check for a detached reader.
     */
    private fun reduce(current: ReaderState, failed: TransactionSignatureFailed) = when {
        current is TransactionSignatureCollectorState && current.transaction.id == failed.id -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason
        )
        else -> current
    }

    /**
     * Validation failure ends validation for the same transaction: detached readers get the
     * detached failure, attached ones a decline, both with failed.reason.
     */
    private fun reduce(current: ReaderState, failed: SetValidationFailed) = when {
        current is State.TransactionValidating && current.transaction.id == failed.id -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            else -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
        }
        else -> current
    }

    /**
     * Moves to waiting for card status only after the approved message has been shown for the same
     * transaction, matching on status.transactionId.
     */
    private fun reduce(current: ReaderState, status: GetCardStatus) = when {
        current is State.ApprovedMessageShown &&
            current.transaction.id == status.transactionId -> {
            // The approved payload from the shown-message state is carried into WaitingCardStatus.
            State.WaitingCardStatus(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        }
        else -> current
    }

    /**
     * Picks the remove-card screen: a tipped transaction gets the "approved with tip" variant
     * first, and an untipped one goes straight to the plain message; `message.command` is stored
     * in the new state.
     */
    private fun ReaderState.reduce(message: Action.ShowRemoveCardMessage): ReaderState = when {
        // Example: with `GratuityInfo.Value` of amount 150 the first inner branch wins; a zero
        // amount, or a gratuity of any other subtype, falls back to `0L` and takes the plain
        // message branch.
        this is RemoveCardState.CardStatus && transaction.id == message.command.transactionId -> {
            when {
                // Only a gratuity with a value counts as a tip
                ((transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L -> DatecsReader.State.ShowingRemoveCardApprovedWithTip(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload,
                    command = message.command
                )

                else -> DatecsReader.State.ShowingRemoveCardMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload,
                    command = message.command
                )
            }
        }

        // After the tip variant has been shown, a second `ShowRemoveCardMessage` for the same
        // transaction moves on to the plain remove-card message, so a tipped payment passes
        // through both screens.
        this is RemoveCardState.ShownRemoveCardApprovedWithTip && transaction.id == message.command.transactionId -> {
            DatecsReader.State.ShowingRemoveCardMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                command = message.command
            )
        }

        else -> this
    }

    /**
     * Four distinct states all lead to `CardIsRemoved`, dropping any command or message they held
     * but keeping `transactionConfig` and `payload`; each branch checks the id on its own, so a
     * mismatch returns the state untouched rather than trying the next branch.
     */
    private fun ReaderState.reduce(card: Action.RemoveCard): ReaderState = when {
        // Card present with no message shown yet: removal can be recorded directly, skipping the
        // approved and remove-card screens.
        this is DatecsReader.State.CardPresentStatus -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal after the approved message was shown but before any remove-card screen.
        this is DatecsReader.State.ApprovedMessageShown -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal after the plain remove-card message was shown.
        this is DatecsReader.State.RemoveCardMessageShown -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        // Removal while the tip variant is the last screen shown, so the plain remove-card message
        // is skipped.
        this is DatecsReader.State.ShownRemoveCardApprovedWithTip -> {
            if (transaction.id == card.transactionId) {
                DatecsReader.State.CardIsRemoved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else {
                this
            }
        }

        else -> this
    }

    /**
     * Only a `TransactionApproved` state can start the approved-message display; the action
     * supplies the text and prompt, and `isFastContactlessTx` is carried over from the approved
     * state.
     */
    private fun ReaderState.reduce(message: Action.ShowApprovedMessage): ReaderState = when {
        this is DatecsReader.State.TransactionApproved && transaction.id == message.transactionId -> {
            DatecsReader.State.DisplayApprovedMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                message = message.message,
                readerPrompt = message.readerPrompt,
                isFastContactlessTx = isFastContactlessTx
            )
        }

        else -> this
    }

    /**
     * Marks the approved message as shown; any other state or id leaves the state unchanged.
     */
    private fun ReaderState.reduce(shown: Action.SetApprovedMessageShown): ReaderState = when {
        // Approved-message display in progress for this transaction.
        this is DatecsReader.State.ShowingApprovedMessage && transaction.id == shown.transactionId -> {
            DatecsReader.State.ApprovedMessageShown(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload
            )
        }

        // Also accepts a state from the shared `TransactionReaderStates.Approved` family, which
        // builds the same `ApprovedMessageShown` result; the branch order therefore does not
        // change the outcome.
        this is TransactionReaderStates.Approved && transaction.id == shown.transactionId -> {
            DatecsReader.State.ApprovedMessageShown(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload
            )
        }

        else -> this
    }

    /**
     * Only a declined transaction reacts to this action; `transactionConfig` and `payload` are not
     * carried into either result.
     */
    private fun ReaderState.reduce(message: Action.ShowPaymentCanceledMessage): ReaderState = when {
        this is DatecsReader.State.TransactionDeclined && transaction.id == message.transactionId -> {
            when {
                // With `showFailureMessage` true the action's text and prompt are shown first.
                // With it false the state jumps straight to `PaymentCanceledMessageShown` and the
                // action's message is discarded.
                showFailureMessage -> DatecsReader.State.ShowingPaymentCanceledMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = reason,
                    message = message.message,
                    readerPrompt = message.readerPrompt
                )

                else -> DatecsReader.State.PaymentCanceledMessageShown(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = reason
                )
            }
        }

        else -> this
    }

    /**
     * The thank-you screen is reached only once the card is removed, and the action's text and
     * prompt are stored in the new state.
     */
    private fun ReaderState.reduce(message: Action.ShowThankYouMessage): ReaderState = when {
        this is DatecsReader.State.CardIsRemoved && transaction.id == message.transactionId -> {
            DatecsReader.State.ShowingThankYouMessage(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = payload,
                message = message.message,
                readerPrompt = message.readerPrompt
            )
        }

        else -> this
    }

    /**
     * Moves a validated, signed or fast-contactless transaction to an approved outcome and always
     * replaces `payload` with the action's. Matching state types with a different id return
     * `this`, but a state of any type not listed here is passed to `throwIfConnected` with the
     * action, unlike the other reducers here.
     */
    private fun ReaderState.reduce(approved: Action.TransactionApproved): ReaderState = when {
        // Normal approval; `isDetachedFromReader` is carried over from the validated state.
        this is DatecsReader.State.TransactionValidated -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader
                )
            } else {
                this
            }
        }

        // Approval after a signature was collected, with the same field mapping as the validated
        // case.
        this is DatecsReader.State.SignatureCollected -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader
                )
            } else {
                this
            }
        }

        // Fast-contactless approval is the only branch that sets `isFastContactlessTx = true`; a
        // later `ShowApprovedMessage` copies it into the display state.
        this is DatecsReader.State.TransactionAuthFastContactlessApproved -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = isDetachedFromReader,
                    isFastContactlessTx = true
                )
            } else {
                this
            }
        }

        // Finishing the fast-contactless transaction on the reader failed, so the approval is
        // recorded as completed while detached from the reader, not as `TransactionApproved`.
        this is DatecsReader.State.TransactionAuthFcFinishTxFailed -> {
            if (transaction.id == approved.id) {
                // Tags the action's payload before the new state is built; the call's result is
                // not used, so the state receives `approved.payload` as it stands after the call.
                approved.payload.setPostOnlineAuthError(PostOnlineAuthError.FINISH_TX_ERROR)
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload
                )
            } else {
                this
            }
        }

        // Same detached completion as above, but for a failed approved-screen display, tagged with
        // `DISPLAY_SCREEN_ERROR` instead.
        this is DatecsReader.State.TransactionAuthFcDisplayApprovedMessageFailed -> {
            if (transaction.id == approved.id) {
                approved.payload.setPostOnlineAuthError(PostOnlineAuthError.DISPLAY_SCREEN_ERROR)
                DatecsReader.State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload
                )
            } else {
                this
            }
        }

        // Online auth event parsed: approval always sets `isDetachedFromReader = false` here
        // rather than copying a flag from the current state.
        this is DatecsReader.State.TransactionAuthParseOnlineAuthEventDone -> {
            if (transaction.id == approved.id) {
                DatecsReader.State.TransactionApproved(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = approved.payload,
                    isDetachedFromReader = false,
                )
            } else {
                this
            }
        }

        else -> throwIfConnected(this, approved)
    }

    /**
     * The parameter named `transaction` is the cancel action, so `this.transaction` is the state's
     * transaction and `transaction.reason` is the action's reason. Mixing the two up would compare
     * or copy the wrong values.
     */
    private fun ReaderState.reduce(transaction: Action.CancelTransaction): ReaderState = when {
        // The id guard is applied once for every branch; a non-transaction state, or one for
        // another transaction, is returned unchanged.
        this is TransactionReaderStates && this.transaction.id == transaction.transactionId -> {
            when {
                // Cancel before any reader work: declined at once, with `showFailureMessage` taken
                // from the action and `transactionConfig` cleared.
                this is DatecsReader.State.TransactionStarted -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = transaction.showFailureMessage
                    )
                }

                // Keeps the same state type with the display fields intact and only records the
                // reason, so the installment message stays up.
                this is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                    DatecsReader.State.ShowingWaitingForInstallmentMessage(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        options = options,
                        message = message,
                        failure = transaction.reason,
                        readerPrompt = readerPrompt
                    )
                }

                // Declined without passing `showFailureMessage`, so that value is left to the
                // constructor's default.
                this is DatecsReader.State.WaitingForInstallment -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason
                    )
                }

                // Descriptor fetch in progress becomes its own canceled state, not a decline.
                this is DatecsReader.State.FetchDescriptorsBatch -> {
                    DatecsReader.State.FetchDescriptorsCanceled(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason
                    )
                }

                // Once descriptors are held, the decline always shows a failure message, whatever
                // the action's flag.
                this is DatecsReader.State.HasDescriptors -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true
                    )
                }

                // Gratuity entry in progress: cancellation becomes a request that keeps the
                // gratuity parameters (`requestType`, `maxPercentage`, `allowCents`) alongside the
                // reason.
                this is DatecsReader.State.WaitingForGratuity -> {
                    DatecsReader.State.CancelGratuityRequested(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        reason = transaction.reason
                    )
                }

                // Same type kept with `error`, `message` and `readerPrompt`; only `reason` is
                // added, so the error screen stays up.
                this is DatecsReader.State.ShowingGratuityErrorMessage -> {
                    DatecsReader.State.ShowingGratuityErrorMessage(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        error = error,
                        message = message,
                        failure = transaction.reason,
                        readerPrompt = readerPrompt
                    )
                }

                // Tipping-amount error turns into the same cancel request as active gratuity
                // entry.
                this is DatecsReader.State.ShowingTippingAmountError -> {
                    DatecsReader.State.CancelGratuityRequested(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        requestType = requestType,
                        maxPercentage = maxPercentage,
                        allowCents = allowCents,
                        reason = transaction.reason
                    )
                }

                // After the gratuity error was shown, the decline always shows a failure message.
                this is DatecsReader.State.GratuityErrorMessageShown -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true
                    )
                }

                // Same type rebuilt with `descriptors`, `context` and `command` kept and the
                // reason recorded, so the card-state fetch keeps its data.
                this is DatecsReader.State.TransactionFetchingCardState -> {
                    DatecsReader.State.TransactionFetchingCardState(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        descriptors = descriptors,
                        context = context,
                        command = command,
                        scheduledFailure = transaction.reason
                    )
                }

                // Initialization likewise keeps its data and only records the reason.
                this is DatecsReader.State.TransactionInitializing -> {
                    DatecsReader.State.TransactionInitializing(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        descriptors = descriptors,
                        context = context,
                        command = command,
                        scheduledFailure = transaction.reason
                    )
                }

                // Initialized transaction moves to `TransactionCanceling` with
                // `showFailureMessage` fixed to false; the action's flag is not used here.
                this is DatecsReader.State.TransactionInitialized -> {
                    DatecsReader.State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason,
                        showFailureMessage = false
                    )
                }

                // Same canceling result while the reader is sending messages.
                this is DatecsReader.State.TransactionMessageFromReader -> {
                    DatecsReader.State.TransactionCanceling(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        reason = transaction.reason,
                        showFailureMessage = false
                    )
                }

                // Offline PIN entry becomes an app-initiated PIN cancel that keeps `digits`,
                // `descriptors` and `context`; the action's reason is not carried into this state.
                this is DatecsReader.State.PinEntrance -> {
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        digits = digits,
                        descriptors = descriptors,
                        context = context
                    )
                }

                // Online PIN entry is canceled the same way, keeping `digits` and
                // `transactionConfig` but no reason.
                this is DatecsReader.State.OnlinePinEntrance -> {
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        digits = digits,
                        transactionConfig = transactionConfig,
                    )
                }

                // Signature collection becomes `SignatureCanceled`, keeping `payload` and
                // `merchantInfo`; no reason is recorded.
                this is DatecsReader.State.SignatureCollecting -> {
                    DatecsReader.State.SignatureCanceled(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = transactionConfig,
                        merchantInfo = merchantInfo,
                        payload = payload
                    )
                }

                // Unsupported gratuity type: declined, always with a failure message, and any
                // other transaction state falls through unchanged.
                this is DatecsReader.State.GratuityTypeNotSupported -> {
                    DatecsReader.State.TransactionDeclined(
                        info = info,
                        stats = stats,
                        configuration = configuration,
                        transaction = this.transaction,
                        transactionConfig = null,
                        reason = transaction.reason,
                        showFailureMessage = true,
                    )
                }

                else -> this
            }
        }

        else -> this
    }

    // Actions handed to the reducers to compute the next reader state.
    sealed class Action {

        object Connect : Action() {
            override fun toString(): String {
                return "Connect"
            }
        }

        object Connected : Action() {
            override fun toString(): String {
                return "Connected"
            }
        }

        /**
         * toString leaves out cnData, so logging this action never prints its bytes.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() {
            override fun toString(): String {
                return "AwaitingRx"
            }
        }

        object WakeUp : Action() {
            override fun toString(): String {
                return "WakeUp"
            }
        }

        /**
         * As with AwaitingRx, the wakeup bytes are carried but not included in the string form.
         */
        class SendWakeupChain(val data: ByteArray) : Action() {
            override fun toString(): String {
                return "SendWakeupChain"
            }
        }

        /**
         * Because this is a data class, two Disconnect actions with the same reason compare equal,
         * and the reason is shown in the log string, for example "Disconnect[Reason =
         * Restarting]".
         */
        data class Disconnect(val reason: ReaderDisconnectionReason) : Action() {
            override fun toString(): String {
                return "Disconnect[Reason = $reason]"
            }
        }

        /**
         * Same shape as Disconnect, but the log prefix is "DisconnectTransport", so logs can tell
         * the two apart.
         */
        data class DisconnectTransport(val reason: ReaderDisconnectionReason) : Action() {
            override fun toString(): String {
                return "DisconnectTransport[Reason = $reason]"
            }
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String {
                return "Request"
            }
        }

        /**
         * Pairs the CroneCommand that was sent with the one received, so a reducer can match a
         * reply to its request.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString(): String {
                return "Response"
            }
        }

        class SetEncryption(val encryption: ChannelEncryption) : Action() {
            override fun toString(): String {
                return "SetEncryption"
            }
        }

        object SetKeyIsInvalid : Action() {
            override fun toString(): String {
                return "SetKeyIsInvalid"
            }
        }

        object CommandTimeout : Action() {
            override fun toString(): String {
                return "CommandTimeout"
            }
        }

        object CommandNotSent : Action() {
            override fun toString(): String {
                return "CommandNotSent"
            }
        }

        object CheckSleep : Action() {
            override fun toString(): String {
                return "CheckSleep"
            }
        }

        /**
         * The string form is "StartConfiguration", not the class name, so log searches must use
         * that text.
         */
        class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
            override fun toString(): String {
                return "StartConfiguration"
            }
        }

        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatch"
            }
        }

        /**
         * Carries the same kind of context string as ConfigurationBatch, which lets a result be
         * tied to the batch that produced it.
         */
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String {
                return "ConfigurationBatchResult"
            }
        }

        /**
         * Bundles the named commands and the supported features (software update, PIN bypass,
         * store and forward) that complete configuration.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
            val storeAndForwardSupported: StoreAndForwardSupported
        ) : Action() {
            override fun toString(): String {
                return "FinishConfigurationCommand"
            }
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String {
                return "ConfigurationFailed"
            }
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String {
                return "ConfigurationDone"
            }
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String {
                return "SetNotConfiguredState"
            }
        }

        /**
         * Holds a list of already-built commands plus a context string, and neither appears in
         * toString.
         */
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        /**
         * Pairs a configurator error with a free-text message, and the toString override hides
         * both.
         */
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        /**
         * SetReady and SetWaitingForAmount do not override toString, so they print the default
         * class name with an identity hash, and their message and prompt are left out.
         */
        class SetReady(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : Action()
        class SetWaitingForAmount(val message: String, val readerPrompt: ReaderPrompt) : Action()

        /**
         * Carries the full TransactionInfo, but only transaction.id reaches the string form.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionApproved[${id}]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * Descriptors arrive as raw ByteArray values, and printing a ByteArray directly would show
         * only its identity, not its contents.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * Carries a ParametrisedCommand.Builder rather than a built command, so whoever handles
         * this action still has to build it. The limits for the gratuity request travel alongside
         * it: maxPercentage as an Int and allowCents as a flag.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * ShowGratuityErrorMessage and ShowTippingAmountError have identical fields, so a handler
         * tells them apart only by their type.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[${id}]"
        }

        class ShowTippingAmountError(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString() = "ShowTippingAmountError[${id}]"
        }

        /**
         * Needs only the id, since closing the error display carries no other data.
         */
        class CloseTippingAmountError(val id: UUID) : Action() {
            override fun toString() = "CloseTippingAmountError[${id}]"
        }

        /**
         * CancelGratuity and FailGratuity share the same shape (id plus reason) and differ only in
         * type, so branches must match on the class itself.
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[${id}]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[${id}]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        /**
         * Carries the one chosen option, whereas WaitForInstallment carries the whole list on
         * offer.
         */
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[${id}]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString() = "WaitForInstallment[${id}]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }

        /**
         * Unlike most transaction actions, this one has no id, so its toString is just the name.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString() = "InitTransaction"
        }
        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        /**
         * RequestAuth and RequestValidation have the same fields, including the reader response as
         * a list of byte arrays, and are distinguished only by type.
         */
        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestAuth[${id}]"
        }

        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestValidation[${id}]"
        }

        /**
         * Its toString leaves out transaction.id, unlike the other actions that carry a
         * TransactionInfo.
         */
        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        /**
         * The three payload fields default to null, so a batch may carry an approved payload, a
         * declined payload, cached order data, any mix of these, or none. Code that reads them
         * must handle null.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[${id}]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[${id}]"
        }

        /**
         * Carries a single unbuilt command builder, in contrast to the built command list in
         * TransactionAuthorizerBatch.
         */
        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[${id}]"
        }

        /**
         * sendAbort defaults to false, so an abort flag is set only where a caller passes true
         * explicitly.
         */
        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[${id}]"
        }

        /**
         * From here on, the fast contactless actions carry an id together with either a payload or
         * a failure reason.
         */
        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[${id}]"
        }

        /**
         * The approved and declined on-hold variants each carry exactly one non-null payload of
         * their own type.
         */
        class TransactionAuthorizerFastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[${id}]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(val id: UUID, val declinedPayload: TransactionDeclinedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[${id}]"
        }

        /**
         * Restart is the only fast contactless action that carries the whole TransactionInfo
         * rather than just an id, and its toString still prints only transaction.id.
         */
        class TransactionAuthorizerFastContactlessRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(val id: UUID, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[${id}]"
        }

        /**
         * Carries an approved payload just like ApproveOnHold, and the two can be told apart only
         * by their type.
         */
        class TransactionAuthorizerFcCompletedDetachedFromReader(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[${id}]"
        }

        class TransactionAuthorizerFastContactlessFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[${id}]"
        }

        /**
         * FinishOfflineAuth and ParseOfflineOnlineAuth both carry the online auth event as byte
         * arrays, and only the subclass tells a handler which step to take.
         */
        class TransactionAuthorizerFinishOfflineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
            override fun toString() = "TransactionAuthorizerFinishOfflineAuth[${id}]"
        }

        class TransactionAuthorizerParseOfflineOnlineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
            override fun toString() = "TransactionAuthorizerParseOfflineOnlineAuth[${id}]"
        }


        /**
         * Carries the full approved payload so that later steps can act on the validated
         * transaction without asking the reader again.
         */
        class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String {
                return "SetTransactionValidated[$id]"
            }
        }

        class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String {
                return "SetValidationFailed[$id]"
            }
        }

        /**
         * Unlike most transaction actions, this one holds the whole TransactionInfo rather than a
         * bare UUID, so its label reads the id through transaction.id.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String {
                return "TransactionValidationRestart[${transaction.id}]"
            }
        }

        /**
         * A signature request bundles everything needed to carry on: the message and prompt to
         * show, the merchant details, and the approved payload.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString(): String {
                return "TransactionRequireSignature[$id]"
            }
        }

        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString(): String {
                return "TransactionSignatureCollected[$id]"
            }
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String {
                return "TransactionSignatureFailed[$id]"
            }
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "GetCardStatus[$transactionId]"
            }
        }

        /**
         * This is the only transaction-step action whose label has no id, because it wraps a
         * RemoveCardCommand message instead of a UUID.
         */
        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString(): String {
                return "ShowRemoveCardMessage"
            }
        }

        class RemoveCard(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "RemoveCard[$transactionId]"
            }
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String, val readerPrompt: ReaderPrompt) : Action() {
            override fun toString(): String {
                return "ShowApprovedMessage[$transactionId]"
            }
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "SetApprovedMessageShown[$transactionId]"
            }
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString(): String {
                return "ShowThankYouMessage[$transactionId]"
            }
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
            val readerPrompt: ReaderPrompt?,
        ) : Action() {
            override fun toString(): String {
                return "ShowPaymentCanceledMessage[$transactionId]"
            }
        }

        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString(): String {
                return "CompleteTransaction[$transactionId]"
            }
        }

        /**
         * showFailureMessage defaults to true, so a failure message is requested unless a caller
         * passes false explicitly.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString(): String {
                return "CancelTransaction[$transactionId]"
            }
        }

        /**
         * A singleton object because it carries no data; every use shares one instance, so
         * matching it works by identity.
         */
        object StopTransaction : Action() {
            override fun toString(): String {
                return "StopTransaction"
            }
        }

        /**
         * Holds a ParametrisedCommand.Builder rather than a built command, so the command is not
         * yet built when this action is created.
         */
        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String {
                return "UpdateRunCommand"
            }
        }

        class SetUpdating(val message: String, val readerPrompt: ReaderPrompt) : Action() {
            override fun toString(): String {
                return "SetUpdating"
            }
        }

        /**
         * Unlike UpdateRunCommand, this holds commands that are already built, together with the
         * updater context that goes with them.
         */
        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {
            override fun toString(): String {
                return "UpdateSetInProgress"
            }
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString(): String {
                return "UpdateSetFailed"
            }
        }

        /**
         * The update actions that carry no data, this one and the ones that follow, are singleton
         * objects for the same reason as StopTransaction.
         */
        object UpdateSetBatch : Action() {
            override fun toString(): String {
                return "UpdateSetBatch"
            }
        }

        object UpdateRestart : Action() {
            override fun toString(): String {
                return "UpdateRestart"
            }
        }

        /**
         * Like UpdateRunCommand, this carries a command builder instead of a built command.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString(): String {
                return "UpdateSetRebooting"
            }
        }

        object UpdateReconnect : Action() {
            override fun toString(): String {
                return "UpdateReconnect"
            }
        }

        /**
         * Fits with the optional rebootTimeout job that State holds while a reboot is pending.
         */
        object UpdateRebootTimeout : Action() {
            override fun toString(): String {
                return "UpdateRebootTimeout"
            }
        }
    }

    /**
     * Decides the ready transition; showIdle chooses between an intermediate switching state that
     * carries a message and prompt, and going straight to Ready.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> {
                // The crash hub is notified only on the path from Configured, never on the path
                // from WaitingForAmount.
                DatecsV3CrashHub.onReaderReady(address)
                if (ready.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info, current.stats, current.configuration, ready.message, ready.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
            }
            is DatecsReader.State.WaitingForAmount -> {
                if (ready.showIdle) {
                    DatecsReader.State.SwitchingToReady(
                        current.info, current.stats, current.configuration, ready.message, ready.readerPrompt
                    )
                } else {
                    DatecsReader.State.Ready(current.info, current.stats, current.configuration)
                }
            }
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, ready)
        }

    /**
     * Waiting for an amount can start from Configured or Ready; both build the same switching
     * state with the action's message and prompt.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message,
                amount.readerPrompt,
            )
            is DatecsReader.State.Ready -> DatecsReader.State.SwitchingToWaitingForAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.message,
                amount.readerPrompt,
            )
            is DatecsReader.State.SwitchingToReady, is DatecsReader.State.SwitchingToWaitingForAmount -> current
            else -> throwIfConnected(current, amount)
        }

    /**
     * Only a completed transaction can be stopped; it moves on to fetching battery stats.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionCompleted -> {
                // This constructor takes configuration before stats, unlike the other states, so
                // the argument order here must not be copied from elsewhere.
                DatecsReader.State.FetchingBatteryStats(current.info, current.configuration, current.stats)
            }
            else -> throwIfConnected(current, transaction)
        }

    /**
     * Completion applies only when the transaction id matches. For example, a state holding
     * transaction A that receives a completion for B stays as it is.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.CardIsRemoved -> {
                if (current.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info, current.stats, current.configuration, current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.ThankYouMessageShown -> {
                if (current.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info, current.stats, current.configuration, current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.PaymentCanceledMessageShown -> {
                if (current.transaction.id == transaction.transactionId) {
                    DatecsReader.State.TransactionCompleted(
                        current.info, current.stats, current.configuration, current.transaction
                    )
                } else {
                    current
                }
            }
            is DatecsReader.State.TransactionApproved -> {
                // An approved transaction that is still attached to the reader cannot be
                // completed. That case throws instead of being ignored.
                if (current.transaction.id == transaction.transactionId) {
                    // Only an approval already detached from the reader may be completed here
                    if (current.isDetachedFromReader) {
                        // The detached completion keeps transactionConfig and payload, which the
                        // plain TransactionCompleted state does not carry.
                        DatecsReader.State.TransactionCompletedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            current.payload,
                        )
                    } else {
                        throw UnexpectedActionForState(current, transaction)
                    }
                } else {
                    current
                }
            }
            else -> current
        }

    /**
     * An update can start only from Configured; the switching state carries the action's message
     * and prompt.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState =
        when (current) {
            is DatecsReader.State.Configured ->
                DatecsReader.State.SwitchingToUpdating(
                    current.info, current.stats, current.configuration, updating.message,
                    updating.readerPrompt
                )

            else -> throwIfConnected(current, updating)
        }

    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState =
        when (current) {
            // This branch is checked first, so any state that is not updating ignores progress
            // actions without error.
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted -> {
                // Only the Preparing status is promoted to InProgress, starting with an empty list
                // plus the action's commands and context. Any later status is left alone, so a
                // repeated progress action does not reset work already done.
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        val inProgress = DatecsSoftwareUpdater.Status.InProgress(
                            emptyList(), progress.commands, progress.context
                        )
                        // Only updateStatus changes; every other stats field is copied over.
                        val stats = current.stats.copy(updateStatus = inProgress)
                        DatecsReader.State.UpdateStarted(current.info, stats, current.configuration)
                    }
                    else -> current
                }
            }
            else -> throwIfConnected(current, progress)
        }

    /**
     * A failure moves UpdateStarted to UpdateFailed with the action's error.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState =
        when (current) {
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted -> {
                DatecsReader.State.UpdateFailed(current.info, current.stats, current.configuration, failed.error)
            }
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, failed)
        }

    /**
     * A restart from UpdateFailed rebuilds UpdateStarted from the same stats, so the update status
     * stored there carries over unchanged.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState =
        when (current) {
            is DatecsReader.State.UpdateStarted -> {
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        val started = DatecsReader.State.UpdateStarted(current.info, current.stats, current.configuration)
                        started
                    }
                    else -> current
                }
            }
            is DatecsReader.State.UpdateFailed ->
                DatecsReader.State.UpdateStarted(
                    current.info, current.stats, current.configuration,
                )
            else -> current
        }

    /**
     * Batching can begin only after UpdateStarted; other updating states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState =
        when (current) {
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateStarted -> {
                DatecsReader.State.UpdateBatch(current.info, current.stats, current.configuration)
            }
            else -> throwIfConnected(current, batch)
        }

    /**
     * A command runs only from UpdateBatch, and the resulting state records which command is
     * running.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState =
        when (current) {
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateBatch ->
                DatecsReader.State.UpdateBatching(current.info, current.stats, current.configuration, command.command)
            else -> throwIfConnected(current, command)
        }

    /**
     * Rebooting also starts from UpdateBatch, so a batch ends either by running a command or by
     * rebooting with rebooting.command.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState =
        when (current) {
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateBatch -> {
                DatecsReader.State.UpdateRebooting(
                    current.info, current.stats,
                    current.configuration, rebooting.command
                )
            }
            else -> throwIfConnected(current, rebooting)
        }

    /**
     * Reconnecting follows only UpdateApplying; this is the step after the reader has applied the
     * update.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState =
        when (current) {
            !is ReaderState.Updating -> current
            is DatecsReader.State.UpdateApplying -> {
                DatecsReader.State.UpdateReconnecting(current.info, current.stats, current.configuration)
            }
            else -> throwIfConnected(current, reconnect)
        }

    /**
     * A reboot timeout turns any rebooting state into Disconnecting with reason Restarting. The
     * new state carries no info, stats or configuration.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState =
        when (current) {
            is UpdateReaderStates.Rebooting ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.Restarting)
            else -> current
        }

    /**
     * Swaps in the action's transaction and keeps the descriptors and context the reader already
     * reported. States other than TransactionMessageFromReader are left unchanged.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState =
        when (current) {
            is DatecsReader.State.TransactionMessageFromReader -> {
                DatecsReader.State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    transaction.transaction,
                    current.descriptors,
                    current.context
                )
            }

            else -> current
        }
}
