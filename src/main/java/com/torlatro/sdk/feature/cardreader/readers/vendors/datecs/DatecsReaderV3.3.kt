/*
 * Turns each Crone response, or a charging change, into the next reader state for a Datecs V3
 * reader through pure functions that take the current ReaderState and return a new one, never
 * mutating it. Most handlers rebuild the same state subtype with changed stats, or advance
 * pairing, configuration, display and transaction flows one step. Batch handlers append a
 * response's raw data to the accumulated results only when its sequence matches the outstanding
 * command. Any state a handler does not recognise is returned unchanged, except in onCardStatus,
 * which throws for unexpected states. Of the constructor values, only name and color are read
 * here, when onDeviceInfo builds the reader info.
 */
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo

// Handlers that turn the current reader state and an incoming Crone command into the next state.
internal class DatecsReaderV3(
    private val name: String,
    private val color: ReaderColor,
    private val sequence: SequenceNumberImpl,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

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
                    current.stats.copy(batteryLevel = info.batteryState)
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

}
