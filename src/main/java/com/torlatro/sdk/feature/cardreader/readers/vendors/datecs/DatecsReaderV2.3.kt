package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

class DatecsReaderV2(
    private val name: String,
    private val color: ReaderColor,
    private val sequence: SequenceNumberImpl,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
) : DatecsReader, MultiTransportReader {

    /**
     * Thrown where a response arriving in the wrong state is a broken sequence rather than
     * something to ignore. Most handlers here return the current state unchanged instead.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    /**
     * Only the presence field changes; every other field is copied as is. States not listed keep
     * their value, so a removal seen in those states is dropped rather than remembered.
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

    private fun onCardStatus(current: ReaderState, response: CroneCommand): ReaderState {
        // A valid status reply has status 0 and exactly one payload byte. Anything else
        // disconnects, whatever the current state.
        if (response.status != 0 || response.size != 1) {
            return DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        }

        // Only the byte value 1 counts as inserted. 0 and any other value are treated as not
        // presented.
        val presence = if (response.get(0) == 1) CardPresenceState.CardInserted else CardPresenceState.NotPresented

        // A late reply while Disconnecting is absorbed. Any state not listed throws, because no
        // status request should be outstanding there.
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
     * Charging changes are recorded only while Ready or WaitingForAmount. In any other state the
     * event is dropped, not deferred.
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

    private fun onCompletePairing(current: ReaderState, command: CroneCommand): ReaderState {
        // Pairing advances one step per reply, and each step accepts its reply only from its
        // predecessor. The order is PairingStarted, ConfirmShared, NonceShared,
        // DisplayingCheckValue, CheckValueConfirmed, PairingFinished. Replies out of order leave
        // the state unchanged.
        if (current !is DatecsReader.State.DisplayingCheckValue) {
            return current
        }

        // Statuses 0, 9 and 18 map to distinct outcomes. Any other status ends pairing as a
        // generic failure.
        return when (command.status) {
            0    -> DatecsReader.State.CheckValueConfirmed
            9    -> DatecsReader.State.CheckValueTimeout
            18   -> DatecsReader.State.CheckValueRejected
            else -> DatecsReader.State.PairingFailed
        }
    }

    private fun onConfigurationResponse(
        current: DatecsReader.State.ConfigurationBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // A reply is appended only if its sequence matches the command in flight. With no command
        // in flight (null) or a mismatched sequence, the batch is unchanged. Each matched reply
        // adds one raw frame to results.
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

    private fun onConfirmShared(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.PairingStarted) {
            return current
        }
        // A non-zero status aborts pairing. Otherwise the reply payload becomes the shared value.
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }

        // The array is sized from command.size. If the sequence yields more bytes than that, the
        // write throws ArrayIndexOutOfBoundsException.
        val bytes = ByteArray(command.size)
        command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte }
        return DatecsReader.State.ConfirmShared(bytes)
    }

    private fun onDeviceCvmRequired(current: ReaderState, command: CroneCommand): ReaderState {
        // A non-zero status is ignored and the current state is kept.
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
                // No new state is built when this message is already current, so a repeated
                // notification returns current unchanged.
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

    private fun onDeviceInfo(current: ReaderState, command: CroneCommand): ReaderState {
        // Failure here, or any of serial, capabilities or software missing below, makes the reader
        // Invalid whatever the current state.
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
                // The third and fifth flags are fixed values, not taken from the reader's report.
                val readerCapabilities = ReaderCapabilities(
                    capabilities.hasMagstripe,
                    capabilities.hasContactless,
                    true,
                    capabilities.isIntegratedReader,
                    false
                )
                val readerInfo = CardReaderInfo(
                    ReaderModel.DatecsV2,
                    name,
                    color,
                    serial,
                    readerCapabilities,
                    software,
                    info.dukptKsnSize
                )
                // From Unknown, device info is what creates the reader's identity. The same reply
                // while FetchingBatteryStats only updates the battery state and moves on to the
                // card presence query, which in turn leads to Configured.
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

    private fun onDisplayCheckValue(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.NonceShared) {
            return current
        }
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }
        return DatecsReader.State.DisplayingCheckValue
    }

    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) {
            // A display failure during configuration start resets the reader and carries the
            // status code. In every other state it disconnects.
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
                // A pending failure takes precedence: once the error text is shown, the
                // transaction is declined instead of waiting on the gratuity error.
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
                // This is the inverse of the gratuity case. With no failure, the flow waits for
                // the installment choice. With a failure, it declines.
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

    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // Matching works as in the configuration batch. A matched reply while canceled ends in
        // TransactionDeclined with the stored reason, so the decline waits until the outstanding
        // reply arrives.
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

    private fun onFetchUpdateDescriptorsResponse(
        current: DatecsReader.State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState {
        // Each matched reply appends one raw frame. Unmatched replies leave the batch unchanged.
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

    private fun onFinalizeBonding(current: ReaderState, command: CroneCommand): ReaderState {
        if (current !is DatecsReader.State.CheckValueConfirmed) {
            return current
        }
        if (command.status != 0) {
            return DatecsReader.State.PairingFailed
        }
        return DatecsReader.State.PairingFinished
    }

    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        // Unlike most handlers, this one throws when the state does not match, because an init
        // reply only makes sense while initializing.
        if (current !is DatecsReader.State.TransactionInitializing) {
            throw UnexpectedResponseForState(current, command)
        }
        // A non-zero status fails initialization before any scheduled failure is checked.
        if (command.status != 0) {
            return DatecsReader.State.TransactionInitializationFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction
            )
        }

        val scheduledFailure = current.scheduledFailure
        // A failure scheduled during initialization is applied only after the reader reports
        // success. The transaction is then canceled with the flag false instead of continuing.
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
        return DatecsReader.State.TransactionInitialized(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            current.context
        )
    }
}
