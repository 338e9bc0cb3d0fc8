/*
 * Drives one Bluetooth card reader as a state machine. Transport events become actions, and each
 * action is reduced against the current reader state inside a single state update. Commands leave
 * through the transport stamped with a rising sequence number. Their answers come back as Received
 * transport states, which the handlers below turn into the next ReaderState. Each handler leaves
 * the state unchanged when the response does not apply to it, except onCardStatus, which throws
 * UnexpectedResponseForState for a valid response in a state that does not expect it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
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
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager.MessageType.InsertCard
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager.MessageType.UseAnotherCard
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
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
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

/**
 * All reader state lives in _state. Nothing changes it except action, so every transition passes
 * through reduce and is logged.
 */
internal class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV1Transport = ReaderV1TransportImpl(peripheral.address),
    initialState: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader {

    /**
     * Thrown by onCardStatus when a well-formed card status arrives in a state that never asked
     * for it. Because it extends AssertionError, which is an Error, a catch of Exception will not
     * stop it.
     */
    class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand
    ) : AssertionError("Command $response is not expected in state $current")

    /**
     * Keyed by the peripheral address, so log lines from several readers can be told apart.
     */
    private val logger: Log = Log.DatecsReaderV1[peripheral.address]

    /**
     * Starts at the state passed to the constructor and hands mutate to the state holder as its
     * callback.
     */
    private val _state = MutableState.create<ReaderState>(initialState, ::mutate)

    /**
     * Shared by every outgoing command. onConfigurationResponse relies on these numbers to pair a
     * response with the command that caused it.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Read-only view of the same holder, typed as the general ReaderState.
     */
    override val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

    /**
     * Each transport state maps to exactly one action. Responses carry both the sent command and
     * the reply, so handlers can compare them.
     */
    private val transportObserver: StateObserver<ReaderV1Transport.State> = object : StateObserver<ReaderV1Transport.State> {
        override fun onNext(value: ReaderV1Transport.State) {
            logger.d("New transport state: ${value::class.java.simpleName}")

            when (value) {
                is ReaderV1Transport.State.Ready -> action(Action.TransportReady)
                is ReaderV1Transport.State.Disconnected -> action(Action.TransportDisconnected)
                is ReaderV1Transport.State.Timeout -> action(Action.CommandTimeout)
                is ReaderV1Transport.State.Received -> action(Action.Response(value.command, value.response))
                is ReaderV1Transport.State.Invalid -> action(Action.InvalidTransport)
                is ReaderV1Transport.State.NotSent -> action(Action.CommandNotSent)
                else -> Unit
            }
        }
    }

    /**
     * Runs reduce on the current state inside update and logs the before and after states with the
     * action. It returns whatever update reports.
     */
    private fun action(action: Action): Boolean = _state.update { current ->
        reduce(current, action).also { next ->
            logger.d("State: $current -> $next. Action: $action")
        }
    }

    /**
     * Every call takes a fresh sequence number, so a resent command never reuses an earlier one.
     * The reply arrives later through transportObserver, not as a return value.
     */
    private fun doSend(command: ReaderCommand) {
        transport.command(ReaderV1Transport.Command.Send(command.toCroneCommand(sequence.nextValue())))
    }

    /**
     * Counts any state outside these four as connected, including states such as Unknown or
     * Invalid.
     */
    private fun ReaderState.isConnected() =
        this !is DatecsReader.State.Disconnecting && this !is DatecsReader.State.Disconnected && this !is DatecsReader.State.AttachedToTransport && this !is DatecsReader.State.Connecting

    /**
     * Only the two gratuity states react. Any other state ignores a gratuity response.
     */
    private fun onCaptureGratuity(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.WaitingForGratuity -> {
                // The amount is parsed only on success. For example, status 18 gives amount 0 and
                // Canceled, and status 5 gives amount 0 and GeneralError.
                val amount: Long = if (response.status == 0) response.toGratuityAmount() else 0L
                // Reader status code mapped to the gratuity outcome
                val status = when (response.status) {
                    0 -> GratuityManager.GratuityStatus.Ok
                    9 -> GratuityManager.GratuityStatus.Timeout
                    18 -> GratuityManager.GratuityStatus.Canceled
                    else -> GratuityManager.GratuityStatus.GeneralError
                }

                // Keeps every field of the waiting state and adds the parsed amount and the mapped
                // status.
                DatecsReader.State.GratuityProvided(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    amount,
                    status
                )
            }

            is DatecsReader.State.CancelingGratuity -> {
                // A cancel already in progress wins: whatever the reader answers, the transaction
                // ends declined with the stored reason.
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
     * Updates card presence in these five states and rebuilds each one with its other fields
     * unchanged. In every other state the presence event is dropped.
     */
    private fun onCardPresented(
        current: ReaderState,
        presence: CardPresenceState
    ): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(presence),
                current.configuration
            )

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(presence),
                current.configuration
            )

            is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
                current.info,
                current.stats.copy(presence),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context,
                current.command,
                current.scheduledFailure
            )

            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats.copy(presence),
                current.configuration,
                current.transaction,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats.copy(presence),
                current.configuration,
                current.transaction,
                current.message,
                current.descriptors,
                current.context
            )

            else -> current
        }

    /**
     * Marks the card as not presented in each listed state and copies the rest of the state field
     * by field. States not listed keep their presence value.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState =
        when (current) {
            is DatecsReader.State.CardPresentStatus -> DatecsReader.State.CardPresentStatus(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is DatecsReader.State.Ready -> DatecsReader.State.Ready(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration
            )

            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration
            )

            is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionInitializing(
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

            is DatecsReader.State.RemoveCardMessageShown -> DatecsReader.State.RemoveCardMessageShown(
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

            is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
                current.info,
                current.stats.copy(CardPresenceState.NotPresented),
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )

            else -> current
        }

    /**
     * Answers a card status query. It moves each querying state to its successor with the reported
     * presence.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A valid answer needs status 0 and exactly one data byte. Any other reply, in any state,
        // starts a disconnect.
        return if (response.status == 0 && response.size == 1) {
            // Only a byte of 1 means inserted. Bytes 0 and 2 both give NotPresented.
            val presence = if (response.get(0).toInt() == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

            // FetchingCardPresenceStats ends the startup chain that onDeviceInfo begins at
            // FetchingBatteryStats, so this branch leads to Configured. A state that is already
            // Disconnecting stays as it is.
            when (current) {
                is DatecsReader.State.WaitingCardStatus -> DatecsReader.State.CardPresentStatus(
                    current.info,
                    current.stats.copy(presence),
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload
                )

                is DatecsReader.State.FetchingCardPresenceStats -> DatecsReader.State.Configured(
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

                is DatecsReader.State.Disconnecting -> current

                else -> throw UnexpectedResponseForState(current, response)
            }
        } else {
            // The new Disconnecting state takes no reader info or stats from the current state.
            DatecsReader.State.Disconnecting()
        }
    }

    /**
     * The charging flag is only recorded while idle, in Ready or WaitingForAmount.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState =
        when (current) {
            is DatecsReader.State.Ready -> DatecsReader.State.Ready(current.info, current.stats.copy(isCharging), current.configuration)
            is DatecsReader.State.WaitingForAmount -> DatecsReader.State.WaitingForAmount(current.info, current.stats.copy(isCharging), current.configuration)
            else -> current
        }

    /**
     * Collects raw replies for a configuration batch. The raw data is appended only when the
     * response sequence equals the sent command's sequence, so stale or stray replies are dropped.
     */
    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState =
        if (command?.sequence != response.sequence) current else {
            // Results grow in the order replies arrive. Commands and context are carried over
            // unchanged.
            DatecsReader.State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                current.commands,
                current.results + response.rawData(),
                current.context
            )
        }

    /**
     * A nonzero status is ignored. A successful reply switches the transaction to show the
     * on-device CVM message.
     */
    private fun onDeviceCvmRequired(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return if (command.status != 0) current else when (current) {
            is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )

            is DatecsReader.State.TransactionMessageFromReader -> {
                // When this message is already shown, the same state instance is returned instead
                // of an equal new one.
                if (current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) {
                    DatecsReader.State.TransactionMessageFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                        current.descriptors,
                        current.context
                    )
                } else current
            }

            else -> current
        }
    }

    /**
     * Turns a device info reply into reader identity during startup, or into battery stats while
     * stats are being fetched.
     */
    private fun onDeviceInfo(current: ReaderState, response: CroneCommand): ReaderState =
        if (response.status != 0) DatecsReader.State.Invalid else {
            // Serial and software are copied into locals so the null checks below can smart-cast
            // them to non-null for CardReaderInfo.
            val info = response.toDeviceInfo()
            val serial = info.serial
            val software = info.software

            // A reply without a serial or software version makes the reader Invalid, whatever the
            // current state.
            if (serial == null || software == null) DatecsReader.State.Invalid else
            if (current is DatecsReader.State.Unknown) {
                // The first identification builds the reader info from the name given to this
                // instance. It uses a fixed model, an unknown color, and fixed default
                // capabilities when the reader reports none.
                DatecsReader.State.NotConfigured(
                    CardReaderInfo(
                        ReaderModel.DatecsV1,
                        name,
                        ReaderColor.Unknown,
                        serial,
                        info.capabilities ?: ReaderCapabilities(true, true, true, false, false),
                        software,
                        info.dukptKsnSize
                    )
                )
            } else
            if (current is DatecsReader.State.FetchingBatteryStats) DatecsReader.State.FetchingCardPresenceStats(
                current.info,
                current.configuration,
                current.stats.copy(batteryState = info.batteryState)
            ) else current
        }

    /**
     * Handles the reader's acknowledgement of a display-text command. Each transient state that
     * was waiting for text to appear ("Switching…", "Showing…", "Display…") moves to the state it
     * was heading for, copying every carried field unchanged.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        /**
         * Any non-zero status drops the connection, whatever the current state; the state-specific
         * mapping below runs only on success.
         */
        if (command.status != 0) {
            return State.Disconnecting()
        }
        /**
         * States not listed below are returned as they are, so an acknowledgement that arrives
         * late or twice has no effect.
         */
        return when (current) {
            is ConfigurationStarting -> State.ConfigurationStarted(current.info, current.configurationContext)
            is ConfigurationFailing -> State.ConfigurationFailed(current.info, current.error)
            is SwitchingToReady -> State.Ready(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            is SwitchingToWaitingForAmount -> State.WaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is ShowingPaymentCanceledMessage -> {
                State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                )
            }

            is DisplayApprovedMessage -> State.ShowingApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            is ShowingThankYouMessage -> State.ThankYouMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            is SwitchingToUpdating -> State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is ShowingGratuityErrorMessage -> {
                // A failure recorded while the gratuity error message was on screen takes
                // priority: the transaction ends as declined with that failure as reason and no
                // transactionConfig. Only when failure is null does the flow stay in the gratuity
                // path, keeping the requestType and error.
                if (current.failure != null) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = current.failure
                    )
                } else {
                    State.GratuityErrorMessageShown(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        error = current.error
                    )
                }
            }

            is ShowingWaitingForInstallmentMessage -> {
                // Same rule as the gratuity branch: a pending failure declines the transaction,
                // with transactionConfig set to null. Otherwise the reader waits for an
                // installment choice from the carried options.
                if (current.failure != null) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = current.failure
                    )
                } else {
                    State.WaitingForInstallment(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options
                    )
                }
            }

            is ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            else -> current
        }
    }

    /**
     * Adds one descriptor response to a running fetch batch. A response counts only if a command
     * is outstanding and its sequence equals the response's; for example, if command sequence is 5
     * and response sequence is 4, the state is returned unchanged and nothing is stored.
     */
    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, command: CroneCommand?, response: CroneCommand): ReaderState {
        // A null command means nothing was sent, so any response here is unsolicited and is
        // ignored rather than treated as an error.
        return if (command == null || command.sequence != response.sequence) {
            current
        } else when (current) {
            is FetchDescriptorsBatch -> State.FetchDescriptorsBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                commands = current.commands,
                results = current.results.plus(response.rawData())
            )

            is FetchDescriptorsCanceled -> TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
                reason = current.reason
            )

            else -> current
        }
    }

    /**
     * Works like onFetchDescriptorsResponse for the update flow, but the only input state is
     * FetchUpdateDescriptorsBatch, so there is no cancel branch. A matching response's raw data is
     * appended to results, and info, configuration, commands and context are carried over. This
     * state type carries no stats or transaction, so none are copied.
     */
    private fun onFetchUpdateDescriptorsResponse(current: FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command == null || command.sequence != response.sequence) {
            current
        } else {
            // A new batch state is built with results one element longer; the commands list is
            // unchanged, and the response order in results follows arrival order.
            State.FetchUpdateDescriptorsBatch(
                info = current.info,
                configuration = current.configuration,
                commands = current.commands,
                results = current.results.plus(response.rawData()),
                context = current.context
            )
        }
    }

    /**
     * Handles the response to the transaction-initialization command and is valid only in
     * TransactionInitializing. A non-zero status ends in TransactionInitializationFailed. On
     * success there are two outcomes: if a failure was scheduled while initialization was in
     * progress, the transaction goes straight to canceling; if not, it becomes
     * TransactionInitialized with the descriptors and context gathered so far.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        // Any other state is treated as a protocol error and thrown, not ignored.
        if (current !is TransactionInitializing) throw UnexpectedResponseForState(current, command)
        return if (command.status != 0) {
            State.TransactionInitializationFailed(info = current.info, stats = current.stats, configuration = current.configuration, transaction = current.transaction)
        } else {
            // showFailureMessage is false on this path, so a cancel that was scheduled before the
            // reader finished initializing does not show a failure message.
            if (current.scheduledFailure != null) {
                State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.scheduledFailure,
                    showFailureMessage = false
                )
            } else {
                State.TransactionInitialized(info = current.info, stats = current.stats, configuration = current.configuration, transaction = current.transaction, descriptors = current.descriptors, context = current.context)
            }
        }
    }

    /**
     * Handles the reader asking for online authorization. Four states move to
     * TransactionConfirmedByReader in the same way. The transaction is updated with the CVM taken
     * from the response, the payment method comes from the response, and payload becomes a
     * one-element list holding the response's raw data, which replaces any earlier payload.
     * TransactionCanceling stays as it is, and any other state throws.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        // The response must pass its own validity check and also report status 0; either failure
        // drops the connection before the current state is looked at.
        if (!response.isValid || response.status != 0) {
            return State.Disconnecting()
        }
        return when (current) {
            is TransactionInitialized -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is TransactionMessageFromReader -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is PinEntrance -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                method = response.toPaymentMethod(),
                response = listOf(response.rawData()),
                context = current.context
            )

            is TransactionCanceling -> {
                current.transaction.mutate(response.toCvm())
                current
            }

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Records an online-authorization response during a batch by moving to
     * TransactionAuthBatchStandby. The response is appended to events, and commands, results and
     * both approved and declined payloads are carried over unchanged, so earlier events are kept
     * in order.
     */
    private fun onOnlineAuthResponse(current: TransactionAuthBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
    }

    /**
     * Handles the reader reporting that online PIN entry has ended. Both online PIN states move to
     * TransactionAuthRequired with the response's raw data as the single response entry.
     * The reader-canceled variant also sets isTxStopped to true. Once validation has started or
     * finished, the report is ignored; any other state throws.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData())
            )

            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                response = listOf(response.rawData()),
                isTxStopped = true
            )

            is TransactionValidating,
            is TransactionValidated
            -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Handles a PIN-digit notification in one of the four PIN entry states. The new state is the
     * same kind as the current one, with digits replaced by the value the reader sent, not
     * increased by one; all other fields are copied.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        // The response must succeed and carry exactly one data element; a response of any other
        // size drops the connection instead of being read.
        if (command.status != 0 || command.size != 1) return Disconnecting()

        // This read is safe only because the size check above guarantees one element at index 0.
        val digit = command[0].toInt()

        return when (current) {
            is PinEntrance -> PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntrance -> OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                transactionConfig = current.transactionConfig,
            )

            is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                transactionConfig = current.transactionConfig,
            )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Handles the reader canceling PIN entry. A non-zero status drops the connection. Offline and
     * online PIN entry move to their CanceledByReader counterparts, keeping the digits count and
     * the rest of their data. Every other state is returned unchanged, including a PIN entry the
     * app has already canceled, so this handler never throws.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return Disconnecting()

        return when (current) {
            is PinEntrance -> PinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            is PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * Handles the reader starting PIN entry, with the digits count reset to 0. Before
     * authorization, entry is offline (PinEntrance with descriptors and context). After an
     * authorization batch completes, entry is online (OnlinePinEntrance with transactionConfig). A
     * restart while already in PinEntrance also resets digits to 0.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return State.Disconnecting()

        // A non-zero status has already returned Disconnecting. The listed idle, initializing and
        // canceling states also disconnect, because PIN entry should not begin there. Any state
        // not listed throws.
        return when (current) {
            is TransactionInitialized -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is TransactionMessageFromReader -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is TransactionAuthBatchDone -> OnlinePinEntrance(
                info = current.info, stats = current.stats, configuration = current.configuration,
                transaction = current.transaction, digits = 0,
                transactionConfig = current.transactionConfig
            )

            is PinEntrance -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is Unknown,
            is TransactionCanceled,
            is TransactionCanceling,
            is PinEntranceCanceledByApp,
            is AttachedToTransport,
            is TransactionInitializing,
            -> State.Disconnecting()

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Handles the reader's transaction-canceled response. When the app had canceled PIN entry,
     * this response returns the flow to the matching PIN entry state with the digits count kept. A
     * transaction the reader already canceled ignores further cancel events. TransactionCanceling
     * settles into a final state based on the status, and any other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            is PinEntranceCanceledByApp -> PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntranceCanceledByApp -> OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            is TransactionCanceledByReader -> current //Already canceled, ignoring events

            is TransactionCanceling -> {
                // Status 30 ends in TransactionDeclined, and any other status, including 0, ends
                // in TransactionCanceled. Both keep the reason, showFailureMessage and
                // transactionConfig recorded when canceling began.
                if (command.status == 30) {
                    TransactionDeclined(
                        info = current.info, stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction, transactionConfig = current.transactionConfig,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage
                    )
                } else TransactionCanceled(
                    info = current.info, stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                    transactionConfig = current.transactionConfig
                )
            }

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Returns current unchanged so it can be used inline in a reducer expression. It throws
     * UnexpectedActionForState whenever isConnected reports the reader as connected.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (current.isConnected()) throw UnexpectedActionForState(current, action)
        return current;
    }

    /**
     * Action counterpart of UnexpectedResponseForState, built on AssertionError in the same way.
     */
    internal class UnexpectedActionForState(
        current: ReaderState,
        action: Action,
    ) : AssertionError("Action $action is not supported in state $current")

    /**
     * Accepts a response only when its sequence equals the sequence of the outstanding command. On
     * a mismatch the state is kept as is, so stray responses cannot advance the update.
     */
    private fun onUpdateBatchResponse(current: UpdateBatching, command: CroneCommand?, response: CroneCommand) =
        if (command?.sequence == response.sequence) {
            /**
             * Only an InProgress update can take a result. Any other update status in this state
             * throws, with both values in the message.
             */
            when (val currentStatus = current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // Appends this response's raw data to the collected results and keeps the
                    // commands and context. For example, two stored results plus this one gives a
                    // list of three.
                    val updateStatus = DatecsSoftwareUpdater.Status.InProgress(currentStatus.results + response.rawData(), currentStatus.commands, currentStatus.context)
                    val stats = current.stats.copy(updateStatus = updateStatus)

                    // After recording, the state leaves UpdateBatching. With no transaction in
                    // flight it becomes UpdateBatch; otherwise TransactionStarted resumes with the
                    // same transaction and the updated stats.
                    when (val transaction = current.transaction) {
                        null -> UpdateBatch(current.info, stats, current.configuration)
                        else -> TransactionStarted(
                            current.info,
                            stats,
                            current.configuration,
                            transaction,
                        )
                    }
                }
                else -> throw AssertionError("Not expected update state [$currentStatus] for current state [$current]")
            }
        } else {
            // Same instance returned, so callers see no state change for a non-matching sequence.
            current
        }

    /**
     * Queues the action on the loop instead of running it now, so it is handled after the current
     * reduction has returned.
     */
    private fun post(action: Action) = loop.post { action(action) }

    /**
     * Maps a completion response onto every state that can receive one. States already past
     * completion return themselves, and any state not listed throws UnexpectedResponseForState.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        // Only this branch and the next pass PaymentMethod.Chip to toPaymentMethod. The other
        // canceled-by-reader branches call it without an argument.
        current is TransactionInitialized -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        current is TransactionMessageFromReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        current is PinEntrance -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        current is PinEntranceCanceledByReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        current is PinEntranceCanceledByApp -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // A completion that arrives while disconnecting is ignored.
        current is Disconnecting -> current
        current is TransactionConfirmedByReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // Before a transaction exists, a completion response sends the reader to Disconnecting.
        current is ConfigurationStarting -> Disconnecting()
        current is Unknown -> Disconnecting()
        current is TransactionInitializing -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // Moves to validation with the transaction unchanged. The canceled-by-reader variant below
        // marks the transaction canceled first.
        current is OnlinePinEntrance -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        current is OnlinePinEntranceCanceledByReader -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        current is TransactionAuthBatchDone -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            isDetachedFromReader = false,
        )
        // Stays in TransactionCanceling but now stores the completion response alongside the
        // existing reason and failure-message flag.
        current is TransactionCanceling -> TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig,
        )
        // Once the cancel is done, the completion turns it into TransactionDeclined, carrying over
        // the reason and showFailureMessage.
        current is TransactionCanceled -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        current is TransactionValidating -> current
        current is TransactionValidated -> current
        current is SignatureCollecting -> current
        current is TransactionAuthFastContactlessRequestSent -> current
        current is TransactionAuthFastContactlessApproved -> current
        current is TransactionApproved -> current
        current is DisplayApprovedMessage -> current
        current is SignatureCollected -> current
        // Completion releases a held fast-contactless outcome: the approved payload and the
        // detached flag pass unchanged into the approved state.
        current is TransactionAuthFastContactlessApproveOnHold -> TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        // Same release for a held decline, using the declined payload.
        current is TransactionAuthFastContactlessDeclinedOnHold -> TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )
        // A status of 0 here throws. Any nonzero status cancels the auth and keeps the response in
        // TransactionAuthCanceled.
        current is TransactionAuthRequired -> when {
            response.status == 0 -> throw UnexpectedResponseForState(current, response)
            else -> TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        current is AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Responses with nonzero status are ignored. Only TransactionInitialized switches to showing
     * the UseAnotherCard message; other states are kept.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current is TransactionInitialized -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            UseAnotherCard,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already being shown, so an earlier
     * UseAnotherCard becomes InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            InsertCard,
            current.descriptors,
            current.context,
        )
        current is TransactionMessageFromReader -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            InsertCard,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Branch order matters: the batch checks come before the validity check, so an invalid
     * response during a batch goes to that batch's handler instead of forcing Disconnecting. The
     * first matching branch wins if a state implements several of these types.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when {
        current is ConfigurationBatch -> onConfigurationResponse(current, response.request, response.response)
        current is FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(current, response.request, response.response)
        current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)
        // All three auth-batch phases share one handler, which receives the request together with
        // the response.
        current is TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
        current is TransactionAuthBatchStandby -> onOnlineAuthResponse(current, response.request, response.response)
        current is TransactionAuthBatchWaiting -> onOnlineAuthResponse(current, response.request, response.response)
        current is UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
        // Outside any batch, an invalid response drops the connection and logs it.
        !response.response.isValid -> Disconnecting().also {
            logger.d("Not valid command received: ${response.response}")
        }
        else -> when (response.response.command) {
            257 -> onDeviceInfo(current, response.response)
            258 -> onCardStatus(current, response.response)
            1025 -> onInitTransaction(current, response.response)
            1027 -> onTransactionCanceled(current, response.response)
            1154 -> onTransactionCompleted(current, response.response)
            1178 -> onPinEntranceStarted(current, response.response)
            1180 -> onPinEntranceCanceled(current, response.response)
            33171 -> onCardPresented(current, CardPresenceState.CardInserted)
            33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(current, response.response)
            33185 -> onTryOtherCard(current, response.response)
            33186 -> onTryOtherInterface(current, response.response)
            1029 -> onCaptureGratuity(current, response.response)
            1153 -> onOnlineAuthRequired(current, response.response)
            1155 -> onOnlinePinCompleted(current, response.response)
            1183 -> onPinDigitEntered(current, response.response)
            1281 -> onDisplayText(current, response.response)
            33172 -> onCardRemoved(current, response.response)
            // Both charge codes go to one handler and differ only in the isCharging flag.
            33431 -> onChargeStateChanged(current, isCharging = true)
            33432 -> onChargeStateChanged(current, isCharging = false)
            else -> {
                // Unknown commands are logged and leave the state untouched, so new reader
                // messages do not break the state machine.
                logger.d("Unknown command: ${response.response}")
                current
            }
        }
    }

    /**
     * The result for every listed command type is exactly what action() returns for the mapped
     * Action, so this method adds no accept or reject logic of its own. For example,
     * ReaderConfigurator.Command.Start carrying message m and context c becomes
     * Action.ConfigurationStart(m, c), and the Boolean from that call is returned. Several
     * branches send a data-free Action: Connect, Disconnect, StopTransaction, UpdateSetBatch,
     * UpdateRestart, UpdateReconnect and UpdateRebootTimeout. ShowRemoveCardMessage forwards the
     * whole command object. FastContactlessDeclinedOnHold takes its id from
     * command.transaction.id, while the neighbouring authorizer branches read command.id directly.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Logging happens before dispatch, so every command appears in the debug log even when its
        // branch throws. This includes the accessibility-mode commands below, which record their
        // class name before the AssertionError.
        logger.d("Command: ${command.javaClass.simpleName}")
        // The is-checks run top to bottom and the first match wins. Moving a branch only changes
        // behaviour if one listed command type is a subtype of another. Because of the else
        // branch, the when compiles without listing every ReaderCommand. A new command type that
        // nobody maps therefore silently goes to the generic Request action instead of causing a
        // compile error, so a new mapping must be added above else. The three accessibility-mode
        // commands throw AssertionError rather than returning false, so a caller sending them to
        // this reader gets an exception, not a refusal.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity ->
                action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))

            is GratuityManager.Command.SetGratuityValue ->
                action(Action.SetGratuityValue(command.transaction))

            is GratuityManager.Command.ShowErrorMessage ->
                action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))

            is GratuityManager.Command.CancelGratuity ->
                action(Action.CancelGratuity(command.transactionId, command.reason))

            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment ->
                action(Action.WaitForInstallment(command.id, command.options, command.message))

            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(Action.RequestAuth(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(Action.RequestValidation(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))
            is TransactionAuthorizerReaderCommand.Batch -> action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(Action.TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature ->
                action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))

            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(Action.CancelTransaction(command.id, command.reason, command.showFailureMessage))
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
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
            // Any other command is passed on as a generic request
            else -> !action(Action.Request(command))
        }
    }

    /**
     * Called with the previous and new reader state; it performs the side effect the new state
     * needs, mostly sending one transport command. Most branches compare old against the same type
     * and do nothing on a repeat, so re-emitting a state does not resend its command or use up a
     * sequence number. For example, SwitchingToReady followed by SwitchingToReady sends one
     * display command in total.
     */
    private fun mutate(old: ReaderState?, state: ReaderState): Unit =
        state.run {
            // run makes the new state the receiver, so message, command and events in the branches
            // below belong to the new state. Inside the also blocks, the lambda parameter command
            // shadows the state's property.
            when (this) {
                is DatecsReader.State.UpdateReconnecting -> {
                    // Connect is sent only when coming from AttachedToTransport or UpdateApplying;
                    // any other previous state throws, so a reconnect during an update cannot
                    // start from the middle of another flow.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport,
                        is DatecsReader.State.UpdateApplying -> transport.command(
                            ReaderV1Transport.Command.Connect(name, peripheral)
                        )

                        else -> throw AssertionError("The state transition is not allowed")
                    }
                }

                is DatecsReader.State.AttachedToTransport -> {
                    // The transport observer is registered exactly once, on first entry, together
                    // with the events loop. Re-entering AttachedToTransport from itself throws,
                    // which prevents a second registration that would double every transport
                    // callback.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport -> throw AssertionError("The state transition is not allowed")
                        else -> transport.state.addObserver(transportObserver, loop)
                    }
                }

                is DatecsReader.State.Connecting -> {
                    // Uses the same previous-state rule as UpdateReconnecting: Connect is sent
                    // only from AttachedToTransport or UpdateApplying, and any other previous
                    // state throws.
                    when (old) {
                        is DatecsReader.State.AttachedToTransport,
                        is DatecsReader.State.UpdateApplying -> transport.command(
                            ReaderV1Transport.Command.Connect(name, peripheral)
                        )

                        else -> throw AssertionError("The state transition is not allowed")
                    }
                }

                is DatecsReader.State.FetchingBatteryStats ->
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue())
                        )
                    )

                is DatecsReader.State.FetchingCardPresenceStats -> {
                    // The card presence query takes code 258 and no payload. The same code is also
                    // used for TransactionFetchingCardState and WaitingCardStatus. It has no
                    // old-state guard, so each entry sends a new query.
                    val croneCommand = CommandBuilder(sequence.nextValue(), 258)
                        .build()
                    // The command is built and numbered before it is queued, so sequence numbers
                    // follow the order in which commands are sent.
                    transport.command(
                        ReaderV1Transport.Command.Send(croneCommand)
                    )
                }

                is DatecsReader.State.SwitchingToReady ->
                    when (old) {
                        is DatecsReader.State.SwitchingToReady -> Unit

                        else -> {
                            // Text shown on the reader is built from the new state's message with
                            // alignment 3 and sent under code 1281. nextValue is called only in
                            // this branch, so a repeated SwitchingToReady uses no number.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(
                                        buildDisplayTextPayload(message, alignment = 3)
                                    ).build()

                            // Sent without the extra flag that the gratuity command passes, the
                            // same as every other Send here.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.SwitchingToWaitingForAmount ->
                    when (old) {
                        is DatecsReader.State.SwitchingToWaitingForAmount -> Unit

                        else -> {
                            // Uses the same display command as SwitchingToReady, with this state's
                            // own message; a repeat of the state sends nothing.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(
                                        buildDisplayTextPayload(message, alignment = 3)
                                    ).build()

                            // Queued only on first entry into this state type.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.TransactionFetchingCardState ->
                    when (old) {
                        is DatecsReader.State.TransactionFetchingCardState -> {
                            // The card state query is already in flight, so a repeated fetching
                            // state must not send another query or use another sequence number.
                            Unit
                        }

                        else -> {
                            // This is the card state query that follows a reconnect (see the
                            // Connected branch); code 258 with no data.
                            val croneCommand = CommandBuilder(
                                sequence.nextValue(), 258
                            ).build()
                            // Sent once per entry into TransactionFetchingCardState, whichever
                            // subtype is entered.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.ConfigurationStarting -> {
                    // Configuration start shows its message with no old-state guard, so every
                    // entry, even a repeated one, sends the display command and uses a sequence
                    // number.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ConfigurationFailing -> {
                    // Failure text for configuration is sent on every entry into
                    // ConfigurationFailing, built the same way as the start message.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.SignatureCollecting -> {
                    // The signature prompt is shown each time SignatureCollecting is entered, with
                    // no check on the previous state.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.WaitingForGratuity ->
                    when (old) {
                        is DatecsReader.State.WaitingForGratuity -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command ?: throw AssertionError("In app tipping not implemented for reader"),
                                false
                            )
                        )
                    }

                is DatecsReader.State.CancelingGratuity ->
                    when (old) {
                        is DatecsReader.State.CancelingGratuity -> Unit

                        else -> {
                            // Cancelling the tip sends code 1030 with no payload, once per entry
                            // into CancelingGratuity.
                            val croneCommand = CommandBuilder(sequence.nextValue(), 1030)
                                .build()
                            // A repeated CancelingGratuity sends nothing, so this command goes out
                            // only once per cancel.
                            transport.command(
                                ReaderV1Transport.Command.Send(croneCommand)
                            )
                        }
                    }

                is DatecsReader.State.ShowingGratuityErrorMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingGratuityErrorMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(buildDisplayTextPayload(message, alignment = 3))
                                    .build()
                            )
                        )
                    }

                is DatecsReader.State.ShowingWaitingForInstallmentMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingWaitingForInstallmentMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                CommandBuilder(sequence.nextValue(), 1281)
                                    .data(buildDisplayTextPayload(message, alignment = 3))
                                    .build()
                            )
                        )
                    }

                is DatecsReader.State.TransactionInitializing ->
                    when (old) {
                        is DatecsReader.State.TransactionInitializing -> Unit

                        else -> transport.command(ReaderV1Transport.Command.Send(command))
                    }

                is DatecsReader.State.TransactionAuthBatchWaiting ->
                    when (old) {
                        is DatecsReader.State.TransactionAuthBatchWaiting -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.PinEntranceCanceledByApp,
                is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                    // Both app-side PIN cancellations send code 1027 with no payload on every
                    // entry. TransactionCanceling sends the same code, but only once.
                    val croneCommand = CommandBuilder(sequence.nextValue(), 1027)
                        .build()
                    // These states have no old-state guard, so moving between the two PIN cancel
                    // states sends the command again.
                    transport.command(ReaderV1Transport.Command.Send(croneCommand))
                }

                is DatecsReader.State.WaitingCardStatus ->
                    when (old) {
                        is DatecsReader.State.WaitingCardStatus -> Unit

                        else -> {
                            // Waiting for card status starts one card-state query (code 258) and
                            // does not query again while it stays in the same state.
                            val croneCommand =
                                CommandBuilder(sequence.nextValue(), 258)
                                    .build()
                            // The reply is expected to arrive through the transport and move the
                            // reader out of WaitingCardStatus.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.ShowingRemoveCardMessage ->
                    when (old) {
                        is DatecsReader.State.ShowingRemoveCardMessage -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.DisplayApprovedMessage -> {
                    // The approved message is shown on every entry, with no guard against a
                    // repeat.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                    // The cancelled message is sent each time the state is entered, in the same
                    // way as the approved message.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.ShowingThankYouMessage -> {
                    // The thank-you text is built and sent on every entry, and each entry uses a
                    // new sequence number.
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(message, alignment = 3))
                        .build()
                        .also { command ->
                            transport.command(ReaderV1Transport.Command.Send(command))
                        }
                }

                is DatecsReader.State.TransactionAuthBatchDone,
                is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
                is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold ->
                    when (old) {
                        is DatecsReader.State.TransactionAuthBatch ->
                            old.events.forEach { event ->
                                Action.Response(null, event).run(::post)
                            }

                        is DatecsReader.State.TransactionAuthBatchStandby ->
                            old.events.forEach { event ->
                                Action.Response(null, event).run(::post)
                            }

                        else -> Unit
                    }

                is DatecsReader.State.TransactionCanceling ->
                    when (old) {
                        is DatecsReader.State.TransactionCanceling -> Unit

                        else -> {
                            // The cancel request (code 1027) goes out only on the first entry into
                            // TransactionCanceling; later entries in the same state wait for the
                            // existing request.
                            val croneCommand = CommandBuilder(sequence.nextValue(), 1027)
                                .build()
                            // If the connection then fails, the transport observer's
                            // TransactionCanceling branch finishes the cancel through a reconnect.
                            transport.command(ReaderV1Transport.Command.Send(croneCommand))
                        }
                    }

                is DatecsReader.State.TransactionCanceled ->
                    when (old) {
                        is DatecsReader.State.TransactionCanceling -> {
                            // The completion event is posted as a response only when the canceled
                            // state follows TransactionCanceling directly and the event is
                            // non-null; a null event posts nothing.
                            old.completeEvent?.run {
                                // The response has no first value and wraps the stored completion
                                // event, in the same form used to replay batch events.
                                post(Action.Response(null, this))
                            }
                        }

                        else -> Unit
                    }

                is DatecsReader.State.SwitchingToUpdating ->
                    when (old) {
                        is DatecsReader.State.SwitchingToUpdating -> Unit

                        else -> {
                            // The update screen text is sent once when switching to updating; a
                            // repeated SwitchingToUpdating sends nothing.
                            CommandBuilder(sequence.nextValue(), 1281)
                                .data(buildDisplayTextPayload(message, alignment = 3))
                                .build()
                                .also { command ->
                                    transport.command(ReaderV1Transport.Command.Send(command))
                                }
                        }
                    }

                is DatecsReader.State.UpdateBatching ->
                    when (old) {
                        is DatecsReader.State.UpdateBatching -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.UpdateRebooting ->
                    when (old) {
                        is DatecsReader.State.UpdateRebooting -> Unit

                        else -> transport.command(
                            ReaderV1Transport.Command.Send(
                                command.toCroneCommand(sequence.nextValue())
                            )
                        )
                    }

                is DatecsReader.State.TransactionCompletedDetachedFromReader ->
                    when (old) {
                        is DatecsReader.State.TransactionCompletedDetachedFromReader -> Unit

                        else -> post(Action.TransportDisconnected)
                    }

                is DatecsReader.State.TransactionFailedDetachedFromReader ->
                    when (old) {
                        is DatecsReader.State.TransactionFailedDetachedFromReader -> Unit

                        else -> post(Action.TransportDisconnected)
                    }

                is ReaderState.Disconnecting -> transport.command(
                    ReaderV1Transport.Command.Disconnect
                )

                is ReaderState.Disconnected,
                is ReaderState.Invalid -> transport.state.removeObserver(transportObserver)

                else -> Unit // no required command
            }
        }

    // Dispatches each action to the reducer for its type and returns the next state. The reducers
    // written as ReaderState extensions are called on current, since reduce(current, action) would
    // resolve back to this dispatcher.
    private fun reduce(current: ReaderState, action: Action): ReaderState =
        when (action) {
            is Action.Connect -> reduce(current, action)
            is Action.TransportReady -> reduce(current, action)
            is Action.Response -> reduce(current, action)
            is Action.Request -> reduce(current, action)
            is Action.CommandTimeout -> reduce(current, action)
            is Action.CommandNotSent -> reduce(current, action)
            is Action.TransportDisconnected -> reduce(current, action)
            is Action.InvalidTransport -> reduce(current, action)
            is Action.Disconnect -> reduce(current, action)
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
            is Action.SetReady -> current.reduce(action)
            is Action.SetWaitingForAmount -> current.reduce(action)
            is Action.StartTransaction -> reduce(current, action)
            is Action.TransactionApproved -> current.reduce(action)
            is Action.DescriptorFetcherBatch -> reduce(current, action)
            is Action.SetHasDescriptors -> reduce(current, action)
            is Action.DescriptorFetcherFailed -> reduce(current, action)
            is Action.RequestGratuity -> reduce(current, action)
            is Action.ShowGratuityErrorMessage -> reduce(current, action)
            is Action.CancelGratuity -> reduce(current, action)
            is Action.FailGratuity -> reduce(current, action)
            is Action.SetGratuityValue -> reduce(current, action)
            is Action.SetFinalAmount -> reduce(current, action)
            is Action.SelectInstallment -> reduce(current, action)
            is Action.WaitForInstallment -> reduce(current, action)
            is Action.FailInstallment -> reduce(current, action)
            is Action.InitTransaction -> reduce(current, action)
            is Action.InitTransactionFailed -> reduce(current, action)
            is Action.RequestAuth -> reduce(current, action)
            is Action.RequestValidation -> reduce(current, action)
            is Action.UpdateTransaction -> reduce(current, action)
            is Action.TransactionAuthorizerBatch -> reduce(current, action)
            is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
            is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
            is Action.TransactionAuthorizerFailed -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
            is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
            is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
            is Action.SetTransactionValidated -> current.reduce(action)
            is Action.SetValidationFailed -> current.reduce(action)
            is Action.TransactionValidationRestart -> current.reduce(action)
            is Action.TransactionRequireSignature -> current.reduce(action)
            is Action.TransactionSignatureCollected -> current.reduce(action)
            is Action.TransactionSignatureFailed -> current.reduce(action)
            is Action.GetCardStatus -> reduce(current, action)
            is Action.ShowRemoveCardMessage -> reduce(current, action)
            is Action.RemoveCard -> current.reduce(action)
            is Action.ShowApprovedMessage -> current.reduce(action)
            is Action.SetApprovedMessageShown -> current.reduce(action)
            is Action.ShowThankYouMessage -> current.reduce(action)
            is Action.ShowPaymentCanceledMessage -> current.reduce(action)
            is Action.CompleteTransaction -> current.reduce(action)
            is Action.CancelTransaction -> current.reduce(action)
            is Action.StopTransaction -> current.reduce(action)
            is Action.SetUpdating -> reduce(current, action)
            is Action.UpdateRunCommand -> reduce(current, action)
            is Action.UpdateSetInProgress -> reduce(current, action)
            is Action.UpdateSetFailed -> reduce(current, action)
            is Action.UpdateSetBatch -> reduce(current, action)
            is Action.UpdateRestart -> reduce(current, action)
            is Action.UpdateSetRebooting -> reduce(current, action)
            is Action.UpdateReconnect -> reduce(current, action)
            is Action.UpdateRebootTimeout -> reduce(current, action)
        }

    /**
     * Connect only takes effect from Initial or Disconnected; entering AttachedToTransport makes
     * mutate start observing the transport.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) State.AttachedToTransport else current

    /**
     * The link is up: a connecting reader is now reachable but not yet identified.
     */
    private fun reduce(current: ReaderState, ready: Action.TransportReady): ReaderState = when (current) {
        is State.Connecting, is State.UpdateReconnecting -> State.Unknown
        else -> current
    }

    /**
     * The transport observer reports the idle transport first, which moves AttachedToTransport on
     * to Connecting. An update reboot drops the link, so Rebooting goes to UpdateApplying. A
     * requested disconnect keeps its reason; any other state has lost the Bluetooth link.
     */
    private fun reduce(current: ReaderState, transport: Action.TransportDisconnected): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> State.UpdateApplying(current.info, current.stats, current.configuration)
        is State.AttachedToTransport -> State.Connecting
        is State.TransactionValidating -> State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.response,
            true
        )
        is State.TransactionValidated -> State.TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            true
        )
        is State.TransactionAuthBatchWaiting -> current.approvedPayload?.let {
            State.TransactionAuthFcFinishTxFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                it
            )
        } ?: State.Disconnected(ReaderDisconnectionReason.LostConnection(TransportType.Bluetooth))
        is State.TransactionAuthFastContactlessApproveOnHold -> State.TransactionAuthFcFinishTxFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload
        )
        is State.SignatureCollected -> State.SignatureCollected(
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
        is State.TransactionApproved -> State.TransactionCompletedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is ReaderState.Initial, is ReaderState.Disconnected -> current
        is ReaderState.Disconnecting -> State.Disconnected(current.reason)
        else -> State.Disconnected(ReaderDisconnectionReason.LostConnection(TransportType.Bluetooth))
    }

    /**
     * Initial, Disconnecting and Disconnected are kept, so a second Disconnect changes nothing.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnecting || current is ReaderState.Disconnected) current else State.Disconnecting()

    /**
     * Requests never change state: a command is sent only in the state its step expects, otherwise
     * it is dropped with a debug line.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        when (val command = request.command) {
            is ManagerReaderCommand.GetInfo -> doSendIfInState<ReaderState.Unknown>(current, command)
            is ReaderConfigurator.Command.BatchCommand -> doSendIfInState<State.ConfigurationBatch>(current, command)
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> doSendIfInState<State.FetchUpdateDescriptorsBatch>(current, command)
            is DatecsDescriptorsFetcherCommands.RunCommand -> doSendIfInState<State.FetchDescriptorsBatch>(current, command)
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
     * A command that timed out is handled exactly like one that could not be sent.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState =
        reduce(current, Action.CommandNotSent)



    /**
     * In standby no command is pending, so every response is kept as an event.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = State.TransactionAuthBatchStandby(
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
     * A response answers the pending command only when the sequence numbers match; anything else
     * is kept as an unsolicited event.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState = when {
        command?.sequence == response.sequence -> State.TransactionAuthBatch(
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

        else -> State.TransactionAuthBatchWaiting(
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

    /**
     * With an approved payload, a failed send while waiting on the auth batch becomes the
     * fast-contactless finish failure carrying that payload. With a null payload it falls back to
     * `Disconnecting`.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent) = when (current) {
        is State.TransactionAuthBatchWaiting ->
            current.approvedPayload?.let {
                State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    it,
                )
            } ?: State.Disconnecting()
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        ) else State.Disconnecting()
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting()
    }

    /**
     * Only a `NotConfigured` reader starts configuring. A repeated start in any other state leaves
     * the state unchanged.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart) = when (current) {
        is State.NotConfigured -> State.ConfigurationStarting(current.info, start.message, start.context)
        else -> current
    }

    /**
     * Accepts a batch both right after configuration starts and after a previous batch result, so
     * configuration can loop batch → result → batch. Each new batch starts with an empty response
     * list.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch) = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context,
        )
        is State.ConfigurationResult -> State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context,
        )
        else -> current
    }

    /**
     * A batch result is only meaningful while a batch is outstanding. Any other state is handed to
     * `throwIfConnected`.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult) = when (current) {
        is State.ConfigurationBatch -> State.ConfigurationResult(
            current.info,
            current.configurationContext,
            result.result,
            result.context,
        )
        else -> throwIfConnected(current, result)
    }

    /**
     * Finishing requires a result first. The named commands, software update and PIN bypass
     * support from the action are carried into the finished state.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand) = when (current) {
        is State.ConfigurationResult -> State.ConfigurationCommunicationFinished(
            current.info,
            command.namedCommands,
            command.softwareUpdate,
            command.pinByPassSupport,
        )
        else -> current
    }

    /**
     * Any in-progress configuration stage can fail into `ConfigurationFailing`, keeping only the
     * reader info. A failure that arrives after configuration has moved on leaves the state
     * unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed) = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationResult -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> current
    }

    /**
     * Done is accepted either after communication finished or straight from
     * `ConfigurationStarted`, so a reader that needs no batches skips them. Both paths lead to
     * fetching update descriptors with the final configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone) = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )
        else -> current
    }

    /**
     * Returns to `NotConfigured` only once the failure has reached `ConfigurationFailed`, not
     * while it is still failing.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(
            current.info,
        )
        else -> throwIfConnected(current, state)
    }

    /**
     * Ignores the current state: an invalid transport always yields `State.Invalid`.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport) = State.Invalid

    /**
     * Descriptor commands are batched only from `FetchUpdateDescriptors`, with an empty response
     * list.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch) = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            batch.commands,
            emptyList(),
            batch.context,
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Completion is accepted with or without a preceding batch. The reported status becomes the
     * initial `CardReaderStats` passed on to battery stats fetching.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone) = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(updateStatus = done.status),
        )
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(updateStatus = done.status),
        )
        else -> throwIfConnected(current, done)
    }

    /**
     * A descriptor fetch failure reuses the configuration failure state, so it takes the same
     * recovery path as a failed configuration.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed) = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction can start from `Ready`, while waiting for an amount, or during most update
     * states, which are all replaced by `TransactionStarted`. During `UpdateBatching` the state
     * stays `UpdateBatching` but records the transaction, so the running batch is not interrupted.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction) = when (current) {
        is State.Ready -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.WaitingForAmount -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateStarted -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateFailed -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateBatch -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateBatching -> State.UpdateBatching(
            current.info,
            current.stats,
            current.configuration,
            current.command,
            transaction.transaction,
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Matches any state of the `HasFinalAmount` kind. The transaction's descriptor commands start
     * with no responses.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch) = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.commands,
            emptyList(),
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Declines with a null fifth argument and the fetcher's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed) = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason,
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * If the fetch was cancelled, descriptors that still arrive do not resume the transaction; it
     * is declined with the reason stored at cancellation.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors) = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            current.reason,
        )
        is State.FetchDescriptorsBatch -> State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors,
        )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * Only transaction states react to a gratuity request. Every other state is returned unchanged
     * rather than raising.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity) = when (current) {
        is TransactionReaderStates -> when {
            // A request for a different transaction is ignored by returning the current state.
            current.transaction.id != gratuity.transaction.id -> current
            // Only the `Total`, `Extra` and `Percent` request types are supported; any other type
            // is rejected without contacting the reader.
            gratuity.requestType !is GratuityRequestType.Total &&
                gratuity.requestType !is GratuityRequestType.Extra &&
                gratuity.requestType !is GratuityRequestType.Percent ->
                State.GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents,
                )
            // Rejects a type the reader firmware is too old for. For example, with
            // `softwareVersionCode` 100 and `minPAVersionCode` 120, the request becomes
            // `GratuityTypeNotSupported`.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // Stores `gratuity.transaction` rather than the current one, and builds the reader
            // command with the next sequence value.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // After an error message has been shown, the same request prompts the reader again
            // with a newly numbered command.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // Declined, failing or completed transactions ignore a late gratuity request instead
            // of raising.
            current is State.TransactionDeclined || current is TransactionReaderStates.Failing || current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    /**
     * Cancelling is accepted only after a cancel was requested for the same transaction id. The
     * request parameters are kept and the action's reason is added.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity) = when (current) {
        is State.CancelGratuityRequested -> if (current.transaction.id != gratuity.id) {
            throwIfConnected(current, gratuity)
        } else {
            current.transaction.gratuity
            State.CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                gratuity.reason,
            )
        }

        else -> throwIfConnected(current, gratuity)
    }

    /**
     * Gratuity failure declines the transaction, either before a prompt was needed or after a tip
     * was provided, but only when the ids match.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity) = when (current) {
        is State.TransactionStarted -> if (current.transaction.id == gratuity.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
        } else {
            throwIfConnected(current, gratuity)
        }
        is State.GratuityProvided -> if (current.transaction.id == gratuity.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
        } else {
            throwIfConnected(current, gratuity)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * The new state takes `value.transaction`, replacing the stored one so the chosen tip is
     * carried forward. This is also accepted from `GratuityTypeNotSupported`, letting the payment
     * continue when the tip type was rejected.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue) = when (current) {
        is State.TransactionStarted -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        is State.GratuityProvided -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        is State.GratuityTypeNotSupported -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        else -> throwIfConnected(current, value)
    }

    /**
     * Only a provided gratuity can be rejected with an error message. The request type, maximum
     * percentage and cents setting are kept so the prompt can be repeated.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage) = when (current) {
        is State.GratuityProvided -> if (current.transaction.id == message.id) {
            State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
            )
        } else {
            throwIfConnected(current, message)
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Installment failure declines the transaction, whether it happens before the installment
     * prompt or while waiting for a selection.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment) = when (current) {
        is State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
        } else {
            throwIfConnected(current, installment)
        }
        is State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Installments start only once the gratuity value is set. The message state begins with a null
     * final argument.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when (current) {
        is State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * A selection is accepted only while waiting for installments on the same transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when (current) {
        is State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is HasGratuityValue && current.transaction.id == amount.transaction.id ->
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        current is InstallmentSelected && current.transaction.id == amount.transaction.id ->
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        else -> throwIfConnected(current, amount)
    }

    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when (current) {
        is HasDescriptors -> TransactionFetchingCardState(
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

    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is TransactionConfirmedByReader && current.transaction.id == auth.id ->
            TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        else -> throwIfConnected(current, auth)
    }

    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is TransactionCanceledByReader && current.transaction.id == validation.id ->
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        else -> throwIfConnected(current, validation)
    }

    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when (current) {
        is HasDescriptors -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is TransactionInitializationFailed -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is TransactionAuthCanceled && current.transaction.id == batch.id ->
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false,
            )
        current is TransactionAuthRequired && current.transaction.id == batch.id ->
            TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        current is TransactionAuthFastContactlessRequestSent && current.transaction.id == batch.id ->
            TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        else -> current
    }

    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
        is TransactionAuthBatchStandby -> TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
        else -> throwIfConnected(current, command)
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = when {
        current !is TransactionAuthorizerState || current.transaction.id != failed.id -> current
        current is TransactionAuthFastContactlessRequestSent -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
            current.isTxStopped -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            failed.sendAbort -> TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                failed.reason,
                false,
                null,
                current.transactionConfig,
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
        current is TransactionAuthFastContactlessApproveOnHold -> when {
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
                failed.reason,
            )
        }
        current is TransactionAuthFastContactlessApproved -> when {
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
                failed.reason,
            )
        }
        (current is TransactionAuthRequired && current.isTxStopped) || current is TransactionAuthCanceled -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        else -> TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            failed.reason,
            true,
            null
        )
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = when {
        current !is TransactionAuthorizerState -> current
        current.transaction.id != failed.id -> current
        current is TransactionAuthFastContactlessDeclined && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        current is TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        current is TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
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
            failed.reason,
        )
    }

    private fun reduce(
        current: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
        )
        is TransactionAuthBatchStandby -> TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
        )
        is OnlinePinEntrance,
        is TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    private fun reduce(
        current: ReaderState,
        request: Action.TransactionAuthorizerFastContactLessRequest
    ): ReaderState = when {
        current is TransactionAuthRequired && current.transaction.id == request.id ->
            TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        abort: Action.TransactionAuthorizerFastContactlessAbort
    ): ReaderState = when {
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == abort.id ->
            TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                abort.failureReason,
            )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState = when {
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

    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false,
        )
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false,
        )
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false,
        )
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false,
        )
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionAuthorizerFastContactlessRestart
    ): ReaderState {
        return when {
            current is TransactionAuthFastContactlessDeclined && current.transaction.id == restart.transaction.id ->
                when {
                    current.isDetachedFromReader ->
                        TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            restart.failureReason
                        )
                    else ->
                        HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            restart.transaction,
                        )
                }
            else -> current
        }
    }

    private fun reduce(
        current: ReaderState,
        status: Action.GetCardStatus
    ): ReaderState = when {
        current is ApprovedMessageShown && current.transaction.id == status.transactionId -> WaitingCardStatus(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowRemoveCardMessage
    ): ReaderState = when {
        current is RemoveCardState.CardStatus && current.transaction.id == message.command.transactionId -> {
            ShowingRemoveCardMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                message.command
            )
        }
        else -> current
    }

    // Card removal is accepted only after the card status, approved message or remove-card message
    // stage, and only for the same transaction id; every other state ignores it.
    private fun ReaderState.reduce(action: Action.RemoveCard): ReaderState = when (this) {
        is CardPresentStatus -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        is ApprovedMessageShown -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        is RemoveCardMessageShown -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        else -> this
    }

    // Carries isFastContactlessTx over from TransactionApproved, so a fast contactless approval
    // keeps that flag while its approved message is displayed.
    private fun ReaderState.reduce(action: Action.ShowApprovedMessage): ReaderState = when (this) {
        is TransactionApproved -> if(transaction.id == action.transactionId) DisplayApprovedMessage(info, stats, configuration, transaction, transactionConfig, payload, action.message, isFastContactlessTx = isFastContactlessTx) else this
        else -> this
    }

    // Accepts both the local ShowingApprovedMessage state and the shared
    // TransactionReaderStates.Approved state, so either path ends in ApprovedMessageShown.
    private fun ReaderState.reduce(action: Action.SetApprovedMessageShown): ReaderState = when (this) {
        is ShowingApprovedMessage -> if(transaction.id == action.transactionId) ApprovedMessageShown(info, stats, configuration, transaction, transactionConfig, payload) else this
        is TransactionReaderStates.Approved -> if(transaction.id == action.transactionId) ApprovedMessageShown(info, stats, configuration, transaction, transactionConfig, payload) else this
        else -> this
    }

    // Unlike most overloads, this one does not compare transaction ids. The merchant info, payload
    // and message all come from the action, and any state other than validated or fast contactless
    // approved goes to throwIfConnected.
    private fun ReaderState.reduce(action: Action.TransactionRequireSignature): ReaderState = when (this) {
        is TransactionValidated -> SignatureCollecting(info, stats, configuration, transaction, transactionConfig, action.merchantInfo, action.payload, action.message)
        is TransactionAuthFastContactlessApproved -> SignatureCollecting(info, stats, configuration, transaction, transactionConfig, action.merchantInfo, action.payload, action.message)
        else -> throwIfConnected(this, action)
    }

    // Always builds SignatureCollected with false as its last argument; a mismatched id leaves
    // collection running.
    private fun ReaderState.reduce(action: Action.TransactionSignatureCollected): ReaderState = when (this) {
        is SignatureCollecting -> if(transaction.id == action.id) SignatureCollected(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload, action.signature, false) else this
        else -> this
    }

    // Matches any state implementing TransactionSignatureCollectorState, so a signature failure at
    // any collection stage declines the transaction with the action's reason.
    private fun ReaderState.reduce(action: Action.TransactionSignatureFailed): ReaderState = when (this) {
        is TransactionSignatureCollectorState -> if(transaction.id == action.id) TransactionDeclined(info, stats, configuration, transaction, transactionConfig, action.reason) else this
        else -> this
    }

    // The state's isDetachedFromReader flag chooses the outcome: when true, the result is
    // TransactionFailedDetachedFromReader, and when false it is an ordinary TransactionDeclined,
    // both with the action's reason.
    private fun ReaderState.reduce(action: Action.SetValidationFailed): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.id) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, action.reason) else TransactionDeclined(info, stats, configuration, transaction, transactionConfig, action.reason) } else this
        else -> this
    }

    // Keeps isDetachedFromReader, which the Approved and CompleteTransaction reducers later read.
    private fun ReaderState.reduce(action: Action.SetTransactionValidated): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.id) TransactionValidated(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        else -> this
    }

    // Compares the id of the action's transaction object rather than a separate id. When attached,
    // it returns to HasFinalAmount with the action's transaction so validation can run again. When
    // detached, it fails with the action's failureReason.
    private fun ReaderState.reduce(action: Action.TransactionValidationRestart): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.transaction.id) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, action.failureReason) else HasFinalAmount(info, stats, configuration, action.transaction) } else this
        else -> this
    }

    // When showFailureMessage is true the canceled message is displayed first. Otherwise the
    // reducer moves directly to PaymentCanceledMessageShown, which CompleteTransaction also
    // accepts.
    private fun ReaderState.reduce(action: Action.ShowPaymentCanceledMessage): ReaderState = when (this) {
        is TransactionDeclined -> if(transaction.id == action.transactionId) showFailureMessage.let { showFailureMessageLocal -> if(showFailureMessageLocal) ShowingPaymentCanceledMessage(info, stats, configuration, transaction, reason, action.message)
else PaymentCanceledMessageShown(info, stats, configuration, transaction, reason) } else this
        else -> this
    }

    // A thank-you message follows only CardIsRemoved, so the card must be out before the payment
    // can finish through ThankYouMessageShown.
    private fun ReaderState.reduce(action: Action.ShowThankYouMessage): ReaderState = when (this) {
        is CardIsRemoved -> if(transaction.id == action.transactionId) ShowingThankYouMessage(info, stats, configuration, transaction, transactionConfig, payload, action.message) else this
        else -> this
    }

    // Approval is accepted from validated, signature-collected or fast contactless approved
    // states. Only the last one sets isFastContactlessTx to true, and any other state goes to
    // throwIfConnected.
    private fun ReaderState.reduce(action: Action.TransactionApproved): ReaderState = when(this) {
        is TransactionValidated -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        is SignatureCollected -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        is TransactionAuthFastContactlessApproved -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader, isFastContactlessTx = true) else this
        else -> throwIfConnected(this, action)
    }

    // The outer check applies only to transaction states with a matching id. The result depends on
    // the stage: early stages decline directly, PIN and signature stages move to their
    // canceled-by-app states, and initialized stages move to TransactionCanceling. Stages that are
    // busy with the reader are rebuilt as the same state with the action's reason attached, so the
    // cancel is recorded without leaving that stage.
    private fun ReaderState.reduce(action: Action.CancelTransaction): ReaderState = when (this) {
        is TransactionReaderStates -> if(transaction.id == action.transactionId) when (this) {
            is TransactionStarted -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = action.showFailureMessage)
            is ShowingWaitingForInstallmentMessage -> ShowingWaitingForInstallmentMessage(info, stats, configuration, transaction, options, message, action.reason)
            is WaitingForInstallment -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason)
            is WaitingForGratuity -> CancelGratuityRequested(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, action.reason)
            is ShowingGratuityErrorMessage -> ShowingGratuityErrorMessage(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, error, message, action.reason)
            is GratuityErrorMessageShown -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            is FetchDescriptorsBatch -> FetchDescriptorsCanceled(info, stats, configuration, transaction, action.reason)
            is HasDescriptors -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            is TransactionFetchingCardState -> TransactionFetchingCardState(info, stats, configuration, transaction, descriptors, context, command, action.reason)
            is TransactionInitializing -> TransactionInitializing(info, stats, configuration, transaction, descriptors, context, command, action.reason)
            is TransactionInitialized -> TransactionCanceling(info, stats, configuration, transaction, action.reason, false)
            is TransactionMessageFromReader -> TransactionCanceling(info, stats, configuration, transaction, action.reason, false)
            is PinEntrance -> PinEntranceCanceledByApp(info, stats, configuration, transaction, digits, descriptors, context)
            is OnlinePinEntrance -> OnlinePinEntranceCanceledByApp(info, stats, configuration, transaction, digits, transactionConfig)
            is SignatureCollecting -> SignatureCanceled(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload)
            is GratuityTypeNotSupported -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            else -> this
        }
        else this
        else -> this
    }

    // Repeating the action while a switch is already under way returns the same state, so a
    // duplicate SetReady or SetWaitingForAmount during switching cannot restart it.
    private fun ReaderState.reduce(action: Action.SetReady): ReaderState = when (this) {
        is Configured -> SwitchingToReady(info, stats, configuration, action.message)
        is WaitingForAmount -> SwitchingToReady(info, stats, configuration, action.message)
        is SwitchingToReady -> this
        is SwitchingToWaitingForAmount -> this
        else -> throwIfConnected(this, action)
    }

    // Mirrors SetReady: the move starts from Configured or Ready, and a switch already in progress
    // is left unchanged.
    private fun ReaderState.reduce(action: Action.SetWaitingForAmount): ReaderState = when (this) {
        is Configured -> SwitchingToWaitingForAmount(info, stats, configuration, action.message)
        is Ready -> SwitchingToWaitingForAmount(info, stats, configuration, action.message)
        is SwitchingToReady -> this
        is SwitchingToWaitingForAmount -> this
        else -> throwIfConnected(this, action)
    }

    // Only a completed transaction can be stopped. It moves on to FetchingBatteryStats, and every
    // other state goes to throwIfConnected.
    private fun ReaderState.reduce(action: Action.StopTransaction): ReaderState = when (this) {
        is TransactionCompleted -> FetchingBatteryStats(info, configuration, stats)
        else -> throwIfConnected(this, action)
    }

    // An approved transaction completes here only when it is detached from the reader; an attached
    // one throws UnexpectedActionForState. Thank-you and canceled-message states complete
    // normally, and any other state or a mismatched id leaves the state unchanged.
    private fun ReaderState.reduce(action: Action.CompleteTransaction): ReaderState = when (this) {
        is ThankYouMessageShown -> if(transaction.id == action.transactionId) TransactionCompleted(info, stats, configuration, transaction) else this
        is PaymentCanceledMessageShown -> if(transaction.id == action.transactionId) TransactionCompleted(info, stats, configuration, transaction) else this
        is TransactionApproved -> if(transaction.id == action.transactionId) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionCompletedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, payload) else throw (UnexpectedActionForState(this, action)) } else this
        else -> this
    }

    /**
     * Closed set of inputs to the reducer; each toString gives a fixed name, or a name plus the
     * transaction id, so logs identify the action without dumping its payload.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        object TransportReady : Action() {
            override fun toString() = "TransportReady"
        }

        /**
         * Pairs the command sent with the command received, so the handler can match a reply to
         * its request.
         */
        class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
            override fun toString() = "Response"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString() = "Request"
        }

        object CommandTimeout : Action() {
            override fun toString() = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString() = "CommandNotSent"
        }

        object TransportDisconnected : Action() {
            override fun toString() = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString() = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        /**
         * Starts configuration with the context the configurator works in; the message is carried
         * along as text for the resulting state.
         */
        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext
        ) : Action() {
            override fun toString() = "ConfigurationStart"
        }

        /**
         * Commands to run as one configuration step; the context string travels with them and
         * comes back in ConfigurationBatchResult.
         */
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) :
            Action() {
            override fun toString() = "ConfigurationBatch"
        }

        /**
         * Raw byte replies to a configuration batch, tagged with the same context string that the
         * batch carried.
         */
        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString() = "ConfigurationBatchResult"
        }

        /**
         * Gathers what configuration finishes with: the named commands by key, the software update
         * info and the PIN bypass support.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString() = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) :
            Action() {
            override fun toString() = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString() = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString() = "SetNotConfiguredState"
        }

        class UpdateDescriptorsBatch(
            val context: String,
            val commands: List<ParametrisedCommand>
        ) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(
            val error: ReaderConfigurator.Error,
            val message: String
        ) : Action() {
            /**
             * Unlike most actions, this name includes the error, so a failed descriptor update
             * shows its cause in logs.
             */
            override fun toString() = "UpdateDescriptorsFailed [$error]"
        }

        class SetReady(val message: String) : Action() {
            override fun toString() = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString() = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            /**
             * Includes the transaction id so the actions of concurrent or successive transactions
             * can be told apart in logs.
             */
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * Descriptors fetched from the reader, kept as raw byte arrays.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * Carries a command builder rather than a built command, so the command can still be
         * filled in before it is sent; maxPercentage and allowCents bound the gratuity the reader
         * may accept.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * Shows an error on the reader for a gratuity value that failed validation, keeping the
         * transaction id.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[$id]"
        }

        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        /**
         * Chosen installment option for the transaction with this id; WaitForInstallment lists the
         * options offered.
         */
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[$id]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String
        ) : Action() {
            override fun toString() = "WaitForInstallment[$id]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * Like RequestGratuity, passes an unbuilt command builder together with a context string.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) :
            Action() {
            override fun toString() = "InitTransaction"
        }

        /**
         * Unlike most actions it carries no transaction id, so its label is the bare name and
         * cannot tell which transaction failed to start.
         */
        class InitTransactionFailed(
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        /**
         * Holds the raw reader responses as a list of byte arrays; the label prints only the id,
         * so the byte contents never reach a log line or an error message.
         */
        class RequestAuth(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestAuth[$id]"
        }

        /**
         * Has the same fields as RequestAuth, so only the class and label tell the two apart; a
         * when over Action must match on the type, not the fields.
         */
        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestValidation[$id]"
        }

        class UpdateTransaction(
            val transaction: TransactionInfo,
        ) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        /**
         * Both payloads default to null, so a batch may carry an approved payload, a declined
         * payload, both or neither; nothing here enforces that at most one is set.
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
            val id: UUID,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        /**
         * Takes a ParametrisedCommand.Builder rather than a built command, unlike
         * TransactionAuthorizerBatch, which holds finished ParametrisedCommand values.
         */
        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        /**
         * sendAbort defaults to false, so it is true only when the creator passes it explicitly.
         */
        class TransactionAuthorizerFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
            val sendAbort: Boolean = false,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(
            val id: UUID,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID,
            val declinedPayload: TransactionDeclinedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        /**
         * Carries the whole TransactionInfo instead of a UUID, and the label reads the id from
         * that transaction, so building this action needs the full transaction, not just its id.
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "SetValidationFailed[$id]"
        }

        /**
         * Built like TransactionAuthorizerFastContactlessRestart: it holds the full
         * TransactionInfo and labels itself with that transaction's id.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * The message, merchant info and approved payload stay out of the label; only the id is
         * printed.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        /**
         * The Signature is left out of the label, so only the id appears when this action is
         * logged or named in an UnexpectedActionForState message.
         */
        class TransactionSignatureCollected(
            val id: UUID,
            val signature: Signature,
        ) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        /**
         * Names its id transactionId rather than id, as do the card and message actions below, so
         * code reading ids from actions must use the right property per class.
         */
        class GetCardStatus(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : Action() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCard(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        /**
         * showFailureMessage defaults to true, so a cancel is marked to show its failure message
         * unless the creator passes false.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        /**
         * A singleton with no transaction id, so it is compared by identity and its label cannot
         * say which transaction it refers to.
         */
        object StopTransaction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdating(
            val message: String,
        ) : Action() {
            override fun toString(): String = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * Pairs the built command list with the updater's UpdateContext; its label stays fixed, so
         * the commands and context never show in logs.
         */
        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        class UpdateSetFailed(
            val error: UpdateReaderError,
        ) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * UpdateSetBatch, UpdateRestart, UpdateReconnect and UpdateRebootTimeout are objects with
         * no data, so a when can match each with a plain equality branch.
         */
        object UpdateSetBatch : Action() {
            override fun toString(): String = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString(): String = "UpdateRestart"
        }

        /**
         * Carries a command builder, like UpdateRunCommand, rather than a built command.
         */
        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }
    }

    /**
     * Only a Configured reader may begin switching to update mode; the action's message is stored
     * in SwitchingToUpdating next to the unchanged info, stats and configuration. Any other state
     * goes to throwIfConnected with this action.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating) =
        when (current) {
            is DatecsReader.State.Configured -> DatecsReader.State.SwitchingToUpdating(
                current.info,
                current.stats,
                current.configuration,
                updating.message
            )

            else -> throwIfConnected(current, updating)
        }

    /**
     * Moves an update from preparing to in progress; the UpdateStarted branch comes before the
     * general Updating branch, so it never reaches throwIfConnected.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress) =
        when (current) {
            is DatecsReader.State.UpdateStarted -> {
                // Only the Preparing status is replaced, so a repeated progress action cannot
                // reset an update that is already running.
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        // Example: Preparing with commands [a, b] and context "x" becomes
                        // InProgress(emptyList(), [a, b], "x"), while info and configuration stay
                        // as they were.
                        DatecsReader.State.UpdateStarted(
                            current.info,
                            current.stats.copy(
                                updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                                    emptyList(),
                                    progress.commands,
                                    progress.context
                                )
                            ),
                            current.configuration
                        )
                    }

                    else -> {
                        current
                    }
                }
            }

            is ReaderState.Updating -> {
                throwIfConnected(current, progress)
            }

            else -> current
        }

    /**
     * A failure while UpdateStarted becomes UpdateFailed, keeping info, stats and configuration
     * and adding the error.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed) =
        when (current) {
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateFailed(
                current.info,
                current.stats,
                current.configuration,
                failed.error
            )

            is UpdateReaderStates -> current
            is ReaderState.Updating -> throwIfConnected(current, failed)
            else -> current
        }

    /**
     * Restart is accepted only while preparing or after a failure; any other state is returned
     * unchanged.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart) =
        when (current) {
            is DatecsReader.State.UpdateStarted -> {
                when (current.stats.updateStatus) {
                    is DatecsSoftwareUpdater.Status.Preparing -> {
                        // Rebuilds UpdateStarted with the same stats, so the Preparing status
                        // carries over into the new instance.
                        DatecsReader.State.UpdateStarted(
                            current.info,
                            current.stats,
                            current.configuration
                        )
                    }

                    else -> {
                        current
                    }
                }
            }

            is DatecsReader.State.UpdateFailed -> {
                // Going back from UpdateFailed to UpdateStarted drops the stored error but keeps
                // the stats, including their update status.
                DatecsReader.State.UpdateStarted(
                    current.info,
                    current.stats,
                    current.configuration
                )
            }

            else -> current
        }

    /**
     * Enters batch mode only from UpdateStarted; from UpdateBatch the next step is either
     * UpdateRunCommand or UpdateSetRebooting.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch) =
        when (current) {
            is DatecsReader.State.UpdateStarted -> DatecsReader.State.UpdateBatch(
                current.info,
                current.stats,
                current.configuration
            )

            is ReaderState.Updating -> throwIfConnected(current, batch)
            else -> current
        }

    /**
     * Records the command being run in UpdateBatching; only valid from UpdateBatch, other updating
     * states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand) =
        when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                command.command
            )

            is ReaderState.Updating -> throwIfConnected(current, command)
            else -> current
        }

    /**
     * The alternative exit from UpdateBatch: keeps the reboot command in UpdateRebooting.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting) =
        when (current) {
            is DatecsReader.State.UpdateBatch -> DatecsReader.State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command
            )

            is ReaderState.Updating -> throwIfConnected(current, rebooting)
            else -> current
        }

    /**
     * After the update has been applied, the reader is expected to reconnect; only UpdateApplying
     * makes this transition.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect) =
        when (current) {
            is DatecsReader.State.UpdateApplying -> DatecsReader.State.UpdateReconnecting(
                current.info,
                current.stats,
                current.configuration
            )

            is ReaderState.Updating -> throwIfConnected(current, reconnect)
            else -> current
        }

    /**
     * A reboot that times out leads to a fresh Disconnecting state, dropping info, stats and
     * configuration; outside the rebooting state the timeout is ignored.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout) =
        when (current) {
            is UpdateReaderStates.Rebooting -> DatecsReader.State.Disconnecting()
            else -> current
        }

    /**
     * Replaces the transaction held by the state with the one in the action, carrying descriptors
     * and context from TransactionMessageFromReader into TransactionInitialized; other states
     * ignore the action.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction) =
        when (current) {
            is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionInitialized(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction,
                current.descriptors,
                current.context
            )

            else -> current
        }
}
