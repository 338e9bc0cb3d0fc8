package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.supportsCancelTxNoUI
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

// Reducer functions that turn a reader state and an incoming event (card presence, card status,
// charge state, configuration response, CVM request, device info) into the next reader state.
internal class DatecsReaderTouchV2Reducers(
    private val reader: DatecsReaderTouchV2
) {

    private val logger = Log.DatecsReaderTouchV2

    /**
     * Readers that support cancelling without UI get the NoUI canceling state; both variants start
     * with the same false and null values.
     */
    private fun cancelTransaction(
        current: TransactionReaderStates,
        action: Action.CancelTransaction
    ): ReaderState = if (current.info.supportsCancelTxNoUI()) {
        State.TransactionCancelingNoUI(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            action.reason,
            false,
            null
        )
    } else {
        State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            action.reason,
            false,
            null
        )
    }

    /**
     * Each send takes the next sequence number, which the configuration response handler later
     * compares against.
     */
    private fun doSend(command: ReaderCommand) {
        reader.sendToTransport(
            ReaderTouchV2Transport.Command.Send(
                command.toCroneCommand(sequence.nextValue())
            )
        )
    }

    /**
     * Read through the reader on every access, so this class and the reader share one counter.
     */
    private val sequence: SequenceNumberImpl get() = reader.sequence

    /**
     * Only these four states count as not connected; every other state, including Invalid and
     * Unknown, counts as connected.
     */
    private fun ReaderState.isConnected(): Boolean = when (this) {
        is State.Disconnecting,
        is State.Disconnected,
        is State.AttachedToTransport,
        is State.Connecting -> false

        else -> true
    }

    /**
     * Presence is recorded only in these states; all others, TransactionAuthOfflineAuthFinished
     * included, are returned unchanged.
     */
    private fun onCardPresented(current: ReaderState, state: CardPresenceState): ReaderState = when (current) {
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(state),
            current.configuration
        )
        is State.TransactionInitializing -> State.TransactionInitializing(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )
        is State.TransactionInitialized -> State.TransactionInitialized(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context
        )
        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(state),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is State.TransactionAuthOfflineAuthFinished -> current

        else -> current
    }

    /**
     * Card removal marks the card as not presented in the listed states; in any state not listed,
     * the event is ignored.
     */
    private fun onCardRemoved(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is State.CardPresentStatus -> State.CardPresentStatus(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration
        )
        is State.TransactionInitializing -> State.TransactionInitializing(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context,
            current.command,
            current.scheduledFailure
        )
        is State.ShowingRemoveCardMessage -> State.ShowingRemoveCardMessage(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
            current.command
        )
        is State.RemoveCardMessageShown -> State.RemoveCardMessageShown(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload
        )
        is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.message,
            current.descriptors,
            current.context
        )
        is State.PinEntrance -> State.PinEntrance(
            current.info,
            current.stats.copy(CardPresenceState.NotPresented),
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context
        )
        is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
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
     * A card status reply is accepted only with status 0 and exactly one data byte; any other
     * status or length moves the reader to Disconnecting.
     */
    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState = when (response.status) {
        0 -> when (response.size) {
            1 -> {
                // Only the value 1 counts as an inserted card; every other byte value is treated
                // as no card present.
                val state = when (response[0].toInt()) {
                    1 -> CardPresenceState.CardInserted
                    else -> CardPresenceState.NotPresented
                }
                when (current) {
                    is State.WaitingCardStatus -> State.CardPresentStatus(
                        current.info,
                        current.stats.copy(state),
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                    is State.FetchingCardPresenceStats -> State.Configured(
                        current.info,
                        current.stats.copy(state),
                        current.configuration
                    )
                    is State.TransactionFetchingCardState -> {
                        // Fetching card state resumes transaction initialization with the fresh
                        // presence recorded.
                        State.TransactionInitializing(
                            current.info,
                            current.stats.copy(state),
                            current.configuration,
                            current.transaction,
                            current.descriptors,
                            current.context,
                            current.command,
                            current.scheduledFailure
                        )
                    }
                    is State.Disconnecting -> {
                        // A status reply that arrives while disconnecting is dropped instead of
                        // throwing, so a late reply cannot break the shutdown.
                        current
                    }
                    else -> throw UnexpectedResponseForState(current, response)
                }
            }
            else -> {
                State.Disconnecting()
            }
        }
        else -> {
            State.Disconnecting()
        }
    }

    /**
     * Charging state is tracked only while idle in Ready or WaitingForAmount; other states drop
     * the update.
     */
    private fun onChargeStateChanged(current: ReaderState, isCharging: Boolean): ReaderState = when (current) {
        is State.Ready -> State.Ready(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )
        is State.WaitingForAmount -> State.WaitingForAmount(
            current.info,
            current.stats.copy(isCharging),
            current.configuration
        )
        else -> current
    }

    private fun onConfigurationResponse(
        current: State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // A response is appended to the batch results only when its sequence matches the pending
        // command; stale or unsolicited responses, or any response while no command is pending,
        // leave the batch unchanged.
        return when (command?.sequence == response.sequence) {
            true -> State.ConfigurationBatch(
                current.info,
                current.configurationContext,
                current.commands,
                current.results + response.rawData(),
                current.context
            )
            else -> current
        }
    }

    /**
     * A CVM request with a non-zero status is ignored.
     */
    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState = when (command.status) {
        0 -> when (current) {
            is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired,
                current.descriptors,
                current.context
            )
            is State.TransactionMessageFromReader -> {
                // Returns the same instance when the CVM message is already shown, so a repeated
                // request does not produce a new state.
                when (current.message != TransactionPaymentMessagesManager.MessageType.OnDeviceCVMRequired) {
                    true -> State.TransactionMessageFromReader(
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
            is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
            else -> current
        }
        else -> current
    }

    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState = when (command.status) {
        0 -> command.toDeviceInfo().let {
            when {
                // Device info needs both serial and software; if either is null, or the status is
                // non-zero, the reader becomes Invalid.
                it.serial != null && it.software != null -> when (current) {
                    is State.Unknown -> {
                        // Capability flags are fixed for this model rather than read from the
                        // device response.
                        val capabilities = ReaderCapabilities(false, true, false, true, false)
                        val info = CardReaderInfo(
                            ReaderModel.DatecsTerminal2,
                            reader.readerName,
                            ReaderColor.Unknown,
                            it.serial,
                            capabilities,
                            it.software,
                            it.dukptKsnSize,
                            it.safTag
                        )
                        // The first device info reply while Unknown builds the reader info;
                        // battery state from this reply is not kept here.
                        State.NotConfigured(info)
                    }
                    is State.FetchingBatteryStats -> State.FetchingCardPresenceStats(
                        current.info,
                        current.configuration,
                        current.stats.copy(batteryState = it.batteryState)
                    )
                    else -> {
                        // Device info in any other state is ignored.
                        current
                    }
                }
                else -> State.Invalid
            }
        }
        else -> State.Invalid
    }

}
