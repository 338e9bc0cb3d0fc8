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
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toGratuityAmount

/**
 * All reader state lives in _state. Nothing changes it except action, so every transition passes
 * through reduce and is logged.
 */
class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    initialState: DatecsReader.State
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
     * Starts at the state passed to the constructor and hands onStateUpdated to the state holder
     * as its callback.
     */
    private val _state = MutableState.create(initialState, ::onStateUpdated)

    /**
     * Shared by every outgoing command. onConfigurationResponse relies on these numbers to pair a
     * response with the command that caused it.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Read-only view of the same holder, typed as the general ReaderState.
     */
    private val state: com.torlatro.sdk.commons.state.State<ReaderState> = _state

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
            val presence = if (response.get(0) == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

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

}
