/*
 * Gives a Datecs reader reducer functions: each takes the current ReaderState and one Action and
 * returns the next state, and returns the current state unchanged when the action does not fit.
 * The update reducers follow a fixed chain: UpdateStarted goes to UpdateBatch, UpdateBatch goes to
 * UpdateBatching or UpdateRebooting, and UpdateApplying goes to UpdateReconnecting. At each step
 * info, stats and configuration are copied forward. Most update reducers pass an action that
 * arrives in the wrong Updating state to throwIfConnected. The nested Action hierarchy names the
 * events these reducers and the reader consume.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

/**
 * State reducers that turn update and transaction actions into new reader
 * states, plus the action types they consume.
 */
class DatecsReaderTouchV1 : com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * Marks a running update as failed. States outside ReaderState.Updating are returned
     * untouched. UpdateStarted becomes UpdateFailed and keeps the error from the action. The
     * UpdateStarted test must come before the UpdateReaderStates test, so that a started update
     * records the failure rather than falling through. Updating states that are not
     * UpdateReaderStates go to throwIfConnected, and the rest stay as they are.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateStarted) {
            State.UpdateFailed(current.info, current.stats, current.configuration, failed.error)
        } else if (current !is UpdateReaderStates) {
            current.throwIfConnected(failed)
        } else {
            current
        }
    }

    /**
     * Restarts an update without checking ReaderState.Updating first. UpdateFailed always restarts
     * and drops its error. UpdateStarted restarts only while its updateStatus is
     * DatecsSoftwareUpdater.Status.Preparing; any other status leaves it unchanged.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState {
        return if (current is State.UpdateStarted) {
            if (current.stats.updateStatus is DatecsSoftwareUpdater.Status.Preparing) {
                // Builds a fresh UpdateStarted from the same info, stats and configuration rather
                // than returning current, so the result is a new state object.
                State.UpdateStarted(
                    current.info,
                    current.stats,
                    current.configuration,
                )
            } else {
                current
            }
        } else if (current is State.UpdateFailed) {
            // The error held by UpdateFailed is not carried over, so the restarted update begins
            // with no recorded failure.
            State.UpdateStarted(
                current.info,
                current.stats,
                current.configuration,
            )
        } else {
            current
        }
    }

    /**
     * Moves a freshly started update into batch mode. Only UpdateStarted is accepted. Any other
     * Updating state goes to throwIfConnected, and non-updating states pass through.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateStarted) {
            State.UpdateBatch(current.info, current.stats, current.configuration)
        } else {
            current.throwIfConnected(batch)
        }
    }

    /**
     * Runs one update command. It is accepted only from UpdateBatch, which becomes UpdateBatching
     * holding command.command. A second command while already batching goes to throwIfConnected,
     * because UpdateBatching is not UpdateBatch.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateBatch) {
            State.UpdateBatching(current.info, current.stats, current.configuration, command.command)
        } else {
            current.throwIfConnected(command)
        }
    }

    /**
     * Like the run-command reducer, this is accepted only from UpdateBatch. The reboot command is
     * stored in UpdateRebooting, so a reboot cannot start from UpdateStarted or mid-batching.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateBatch) {
            State.UpdateRebooting(
                current.info,
                current.stats,
                current.configuration,
                rebooting.command,
            )
        } else {
            current.throwIfConnected(rebooting)
        }
    }

    /**
     * Accepts only UpdateApplying, which becomes UpdateReconnecting with the same info, stats and
     * configuration. Other Updating states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState {
        return if (current !is ReaderState.Updating) {
            current
        } else if (current is State.UpdateApplying) {
            State.UpdateReconnecting(current.info, current.stats, current.configuration)
        } else {
            current.throwIfConnected(reconnect)
        }
    }

    /**
     * Needs no Updating check: only a state of type UpdateReaderStates.Rebooting turns into a new
     * Disconnecting state, and every other state is returned as is.
     */
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState {
        return if (current is UpdateReaderStates.Rebooting) State.Disconnecting() else current
    }

    /**
     * The safe cast makes this a no-op for every state except TransactionMessageFromReader. That
     * state is replaced by TransactionInitialized holding the action's transaction while keeping
     * descriptors and context. For example, a state holding two descriptors yields
     * TransactionInitialized with those same two descriptors.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState {
        return (current as? State.TransactionMessageFromReader)?.let {
            State.TransactionInitialized(
                it.info,
                it.stats,
                it.configuration,
                transaction.transaction,
                it.descriptors,
                it.context,
            )
        } ?: current
    }

    /**
     * Each subclass overrides toString with a fixed name, so logging an action never prints its
     * payload. Only transaction ids, UUIDs and, for UpdateDescriptorsFailed, the error are shown.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object TransportReady : Action() {
            override fun toString(): String = "TransportReady"
        }

        /**
         * Pairs the CroneCommand that was sent with the CroneCommand received for it, so a handler
         * can match a reply to its request.
         */
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
            override fun toString(): String = "Response"
        }

        class Request(val command: ReaderCommand) : Action() {
            override fun toString(): String = "Request"
        }

        object CommandTimeout : Action() {
            override fun toString(): String = "CommandTimeout"
        }

        object CommandNotSent : Action() {
            override fun toString(): String = "CommandNotSent"
        }

        object TransportDisconnected : Action() {
            override fun toString(): String = "TransportDisconnected"
        }

        object InvalidTransport : Action() {
            override fun toString(): String = "InvalidTransport"
        }

        object Disconnect : Action() {
            override fun toString(): String = "Disconnect"
        }

        /**
         * Carries a message string together with the ReaderConfigurator.ConfigurationContext for
         * the configuration run.
         */
        class ConfigurationStart(
            val message: String,
            val context: ReaderConfigurator.ConfigurationContext,
        ) : Action() {
            override fun toString(): String = "ConfigurationStart"
        }

        /**
         * The context string travels with the commands, and ConfigurationBatchResult carries a
         * context string back with its raw byte results.
         */
        class ConfigurationBatch(
            val commands: List<ParametrisedCommand>,
            val context: String,
        ) : Action() {
            override fun toString(): String = "ConfigurationBatch"
        }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
            override fun toString(): String = "ConfigurationBatchResult"
        }

        /**
         * Bundles the named commands keyed by string, the software update setting and the PIN
         * bypass setting into a single action.
         */
        class FinishConfigurationCommand(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Action() {
            override fun toString(): String = "FinishConfigurationCommand"
        }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString(): String = "ConfigurationFailed"
        }

        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
            override fun toString(): String = "ConfigurationDone"
        }

        object SetNotConfiguredState : Action() {
            override fun toString(): String = "SetNotConfiguredState"
        }

        /**
         * Same shape as ConfigurationBatch, but the constructor takes context before commands, so
         * positional calls must follow this order.
         */
        class UpdateDescriptorsBatch(
            val context: String,
            val commands: List<ParametrisedCommand>,
        ) : Action() {
            override fun toString(): String = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString(): String = "UpdateDescriptorsDone"
        }

        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            /**
             * The only toString here that includes a non-id field: the error is interpolated in
             * brackets.
             */
            override fun toString(): String = "UpdateDescriptorsFailed [$error]"
        }

        class SetReady(val message: String) : Action() {
            override fun toString(): String = "SetReady"
        }

        class SetWaitingForAmount(val message: String) : Action() {
            override fun toString(): String = "SetWaitingForAmount"
        }

        class StartTransaction(val transaction: TransactionInfo) : Action() {
            /**
             * Including the transaction id in toString lets log lines for different transactions
             * be told apart.
             */
            override fun toString(): String = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString(): String = "TransactionApproved[$id]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString(): String = "DescriptorFetcherBatch"
        }

        /**
         * Holds descriptors as raw byte arrays. Their count and order are whatever the caller
         * passes.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString(): String = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "DescriptorFetcherFailed"
        }

        /**
         * Unlike RequestInAppGratuity, this carries a ParametrisedCommand.Builder. The two share
         * the same transaction, request type, maximum percentage and cents flag.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "RequestGratuity[${transaction.id}]"
        }

        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
        ) : Action() {
            override fun toString(): String = "RequestInAppGratuity[${transaction.id}]"
        }

        /**
         * Pairs a display message with the GratuityValueError for the transaction identified by
         * id.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
        ) : Action() {
            override fun toString(): String = "ShowGratuityErrorMessage[$id]"
        }

        /**
         * CancelGratuity and FailGratuity have identical fields. Only the action type tells a
         * reducer which case occurred.
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "CancelGratuity[$id]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString(): String = "FailGratuity[$id]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetGratuityValue[${transaction.id}]"
        }

        /**
         * Carries the full TransactionInfo rather than just an id, unlike the UUID-only actions
         * below.
         */
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString(): String = "SetFinalAmount[${transaction.id}]"
        }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString(): String = "SelectInstallment[$id]"
        }

        /**
         * Supplies the list of installment options and a message. A later SelectInstallment with
         * the same id carries the chosen option.
         */
        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString(): String = "WaitForInstallment[$id]"
        }
    }
}
