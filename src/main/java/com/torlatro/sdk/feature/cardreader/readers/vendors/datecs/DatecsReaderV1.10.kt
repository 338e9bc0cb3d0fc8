/*
 * Declares the actions a Datecs reader state machine reacts to, plus pure reduce functions that
 * map the current reader state and one action to the next state, mostly for the software-update
 * flow. Each reduce builds a new state from the current state's info, stats and configuration, so
 * that data carries through every step. The update path runs Configured to SwitchingToUpdating,
 * then from UpdateStarted to UpdateBatch, then to UpdateBatching or UpdateRebooting. Later,
 * UpdateApplying goes to UpdateReconnecting and Rebooting goes to Disconnecting on timeout. An
 * action that does not fit the current state either leaves the state unchanged or, for other
 * updating states, is handed to throwIfConnected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

/**
 * Reader implementation whose state changes are computed by the reduce overloads, one per action
 * type, each returning a state rather than mutating one.
 */
class DatecsReaderV1 : DatecsReader {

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
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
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
