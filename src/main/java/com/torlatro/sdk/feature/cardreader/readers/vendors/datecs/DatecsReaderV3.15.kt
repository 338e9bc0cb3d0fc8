/*
 * Runs a Datecs card reader as a state machine: each Action goes to a reduce overload that takes
 * the current ReaderState and returns the next one. Each reducer matches the current state with
 * `when`. A state it accepts produces a new state that carries info, stats and configuration
 * forward. A state that is already switching comes back unchanged. Any other state is either
 * returned as it is or passed to throwIfConnected. Every reducer advances only from certain
 * earlier states, so actions must arrive in order: for example UpdateSetBatch before
 * UpdateRunCommand, and CompleteTransaction before StopTransaction.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.StoreAndForwardSupported
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * The bluetoothAddress is kept only to be reported when a Configured reader becomes ready.
 */
class DatecsReaderV3(private val bluetoothAddress: String) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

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
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() {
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
    }

    /**
     * This extends AssertionError, which is an Error and not an Exception, so a `catch (e:
     * Exception)` block will not stop it. Example message: "Action Connect is not supported in
     * state X".
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * Decides the ready transition; showIdle chooses between an intermediate switching state that
     * carries a message and prompt, and going straight to Ready.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState? =
        when (current) {
            is DatecsReader.State.Configured -> {
                // The crash hub is notified only on the path from Configured, never on the path
                // from WaitingForAmount.
                DatecsV3CrashHub.onReaderReady(bluetoothAddress)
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
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState? =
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
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState? =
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
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState? =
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
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState? =
        when (current) {
            is DatecsReader.State.Configured ->
                DatecsReader.State.SwitchingToUpdating(
                    current.info, current.stats, current.configuration, updating.message,
                    updating.readerPrompt
                )

            else -> throwIfConnected(current, updating)
        }

    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState? =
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
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState? =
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
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState? =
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
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState? =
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
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState? =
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
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState? =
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
    private fun reduce(current: ReaderState, reconnect: Action.UpdateReconnect): ReaderState? =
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
    private fun reduce(current: ReaderState, timeout: Action.UpdateRebootTimeout): ReaderState? =
        when (current) {
            is UpdateReaderStates.Rebooting ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.Restarting)
            else -> current
        }

    /**
     * Swaps in the action's transaction and keeps the descriptors and context the reader already
     * reported. States other than TransactionMessageFromReader are left unchanged.
     */
    private fun reduce(current: ReaderState, transaction: Action.UpdateTransaction): ReaderState? =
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
