/*
 * Runs one card reader as a state machine: every incoming action goes through reduce, which picks
 * the matching overload, and that overload maps the current ReaderState to the next one.
 * Transition overloads return new immutable state objects, copying the fields they keep one by one
 * from the current state. Request overloads never change state; they only send a command to the
 * reader, and only when the current state allows it. Timeouts, unsent commands and transport loss
 * push the machine toward Disconnecting or Disconnected. Update reboots and some late transaction
 * phases instead keep their data and record the loss.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.Closeable
import java.io.IOException

/**
 * Holds the name, closeable factory, listener, events loop and transport given at construction.
 * The loop defaults to EventsLoop.readers, and the starting state defaults to
 * DatecsReader.State.Initial unless a different initialState is passed.
 */
internal class DatecsReaderTouchV1(
    override val name: String,
    private val factory: () -> Closeable,
    private val listener: ((Any?) -> Unit)?,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderTouchV1Transport,
    initialState: DatecsReader.State = DatecsReader.State.Initial
) : DatecsReader, ReaderWithAccessibilitySupport {
    /**
     * The log tag is the simple class name, falling back to the full Java class name when
     * simpleName is null; the listener is handed to the logger unchanged.
     */
    private val logger = Log(this::class.simpleName ?: this::class.java.name, listener)

    /**
     * Seeded with initialState; every reduce overload below computes a candidate next value for
     * this holder from the value passed in as current.
     */
    override val state: MutableState<ReaderState> = MutableState(initialState)

    // Routes each action to the reducer for its type.
    internal fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
        is Action.Response -> reduce(current, action)
        is Action.Request -> reduce(current, action)
        is Action.Connect -> reduce(current, action)
        is Action.TransportReady -> reduce(current, action)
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
        is Action.StartTransaction -> reduce(current, action)
        is Action.TransactionApproved -> reduce(current, action)
        is Action.DescriptorFetcherBatch -> reduce(current, action)
        is Action.DescriptorFetcherFailed -> reduce(current, action)
        is Action.SetHasDescriptors -> reduce(current, action)
        is Action.RequestGratuity -> reduce(current, action)
        is Action.RequestInAppGratuity -> reduce(current, action)
        is Action.CancelGratuity -> reduce(current, action)
        is Action.FailGratuity -> reduce(current, action)
        is Action.SetGratuityValue -> reduce(current, action)
        is Action.ShowGratuityErrorMessage -> reduce(current, action)
        is Action.FailInstallment -> reduce(current, action)
        is Action.WaitForInstallment -> reduce(current, action)
        is Action.SelectInstallment -> reduce(current, action)
        is Action.SetFinalAmount -> reduce(current, action)
        is Action.InitTransaction -> reduce(current, action)
        is Action.SelectExtApp -> reduce(current, action)
        is Action.RequestAuth -> reduce(current, action)
        is Action.RequestValidation -> reduce(current, action)
        is Action.InitTransactionFailed -> reduce(current, action)
        is Action.TransactionAuthorizerFailed -> reduce(current, action)
        is Action.TransactionAuthorizerBatch -> reduce(current, action)
        is Action.TransactionAuthorizerBatchDone -> reduce(current, action)
        is Action.TransactionAuthorizerRunCommand -> reduce(current, action)
        is Action.GetCardStatus -> reduce(current, action)
        is Action.ShowRemoveCardMessage -> reduce(current, action)
        is Action.SetTransactionValidated -> reduce(current, action)
        is Action.TransactionValidationRestart -> reduce(current, action)
        is Action.SetValidationFailed -> reduce(current, action)
        is Action.TransactionRequireSignature -> reduce(current, action)
        is Action.TransactionSignatureCollected -> reduce(current, action)
        is Action.TransactionSignatureFailed -> reduce(current, action)
        is Action.RemoveCard -> reduce(current, action)
        is Action.ShowApprovedMessage -> reduce(current, action)
        is Action.SetApprovedMessageShown -> reduce(current, action)
        is Action.ShowPaymentCanceledMessage -> reduce(current, action)
        is Action.ShowThankYouMessage -> reduce(current, action)
        is Action.CompleteTransaction -> reduce(current, action)
        is Action.CancelTransaction -> reduce(current, action)
        is Action.RequestAccessibilityMode -> reduce(current, action)
        is Action.ConfigureAccessibilityMode -> reduce(current, action)
        is Action.CancelAccessibilityModeConfiguration -> reduce(current, action)
        is Action.SetReady -> reduce(current, action)
        is Action.SetWaitingForAmount -> reduce(current, action)
        is Action.StopTransaction -> reduce(current, action)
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
     * With the batch in standby no command is pending, so the command argument is ignored and any
     * response is appended to events. Commands and results are copied unchanged.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchStandby,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        cachedOrderApiData = current.cachedOrderApiData
    )

    /**
     * A response completes the pending command only when a command exists and its sequence equals
     * the response's sequence. For example, pending sequence 7 with response 7 moves to
     * TransactionAuthBatch, while response 3, or any response with a null command, stays in
     * waiting.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState =
        if (command != null && command.sequence == response.sequence) {
            // The matched response's raw data is appended to results, and the state leaves waiting
            // so the batch can go on. The approved and declined payloads are carried over.
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.commands,
                current.results + response.rawData(),
                current.events,
                current.approvedPayload,
                current.declinedPayload,
                cachedOrderApiData = current.cachedOrderApiData
            )
        } else {
            // An unmatched response is kept as an event, and the pending command is preserved so a
            // later response can still match it.
            DatecsReader.State.TransactionAuthBatchWaiting(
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
                current.declinedPayload,
                cachedOrderApiData = current.cachedOrderApiData
            )
        }

    /**
     * Connect only starts from Initial or Disconnected, so a repeated Connect while already
     * attached or connecting leaves the state untouched.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState = when (current) {
        is ReaderState.Initial, is ReaderState.Disconnected -> DatecsReader.State.AttachedToTransport
        else -> current
    }

    /**
     * Only two states react to the transport becoming ready; every other state ignores the signal.
     */
    private fun reduce(current: ReaderState, ready: Action.TransportReady): ReaderState =
        when {
            // After an update reboot the reconnect lands in Unknown, which is the only state where
            // a GetInfo request is sent, so the reader is queried again.
            current is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
            // A first-time connection moves into ResetState.
            current is DatecsReader.State.Connecting -> DatecsReader.State.ResetState
            else -> current
        }

    /**
     * Transport loss is mapped per state, and the order of the checks decides which rule applies;
     * anything not listed falls to a fresh Disconnected.
     */
    private fun reduce(current: ReaderState, disconnected: Action.TransportDisconnected): ReaderState =
        when {
            // A disconnect during an update reboot is treated as part of the update: the state
            // moves to UpdateApplying and keeps info, stats and configuration.
            current is UpdateReaderStates.Rebooting -> DatecsReader.State.UpdateApplying(
                current.info,
                current.stats,
                current.configuration
            )
            // AttachedToTransport moves to Connecting instead of Disconnected.
            current is DatecsReader.State.AttachedToTransport -> DatecsReader.State.Connecting
            // Validation keeps all its transaction data and is rebuilt with the boolean argument
            // set to true, so the loss is recorded instead of ending the transaction.
            // TransactionValidated and SignatureCollected below follow the same rule.
            current is DatecsReader.State.TransactionValidating -> DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.response,
                true,
                current.cachedOrderApiData
            )
            current is DatecsReader.State.TransactionValidated -> DatecsReader.State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                true
            )
            current is DatecsReader.State.SignatureCollected -> DatecsReader.State.SignatureCollected(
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
            // An approved transaction becomes completed-detached and keeps its payload, so the
            // approval survives losing the reader.
            current is DatecsReader.State.TransactionApproved -> DatecsReader.State.TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )
            else -> DatecsReader.State.Disconnected()
        }

    /**
     * Disconnect is idempotent: a state already disconnecting or disconnected is returned as is,
     * so repeated calls do not restart the teardown.
     */
    private fun reduce(current: ReaderState, disconnect: Action.Disconnect): ReaderState = when {
        current is ReaderState.Disconnected -> current
        current is ReaderState.Disconnecting -> current
        else -> DatecsReader.State.Disconnecting()
    }

    /**
     * Every branch returns current unchanged; the only effect is a possible doSend. Command types
     * not listed here are dropped without a log line.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState =
        when (request.command) {
            is ManagerReaderCommand.GetInfo -> {
                // GetInfo is only sent while the reader is in Unknown; in any other state it is
                // logged as dropped.
                if (current is ReaderState.Unknown) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is ReaderConfigurator.Command.BatchCommand -> {
                // Configurator batch commands are only sent while a ConfigurationBatch is in
                // progress.
                if (current is DatecsReader.State.ConfigurationBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> {
                // Update descriptor commands require FetchUpdateDescriptorsBatch; the next branch
                // does the same check for descriptor fetch commands and FetchDescriptorsBatch.
                if (current is DatecsReader.State.FetchUpdateDescriptorsBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> {
                if (current is DatecsReader.State.FetchDescriptorsBatch) {
                    doSend(request.command)
                } else {
                    logger.d("Command: ${request.command} was dropped. Condition is not met.")
                }
                current
            }
            else -> current
        }

    /**
     * Generic form of the state checks above. T is reified, which needs inline, so that the is T
     * test can be made at run time. The function declares IOException for callers.
     */
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> doSendIfInState(
        current: ReaderState,
        command: ReaderCommand
    ) {
        // If the state does not match, the command is not queued for later; it is only logged and
        // lost.
        if (current is T) {
            doSend(command)
        } else {
            logger.d("Command: $command was dropped. Condition is not met.")
        }
    }

    /**
     * A command timeout tears the connection down unless the reader is already disconnected or
     * rebooting for an update, when silence is expected. A state that is already Disconnecting is
     * replaced with a new Disconnecting.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        return if (current is ReaderState.Disconnected
            || current is UpdateReaderStates.Rebooting
        ) current
        else DatecsReader.State.Disconnecting()
    }

    /**
     * A command that could not be sent follows the same rule as a timeout.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        return if (current is ReaderState.Disconnected
            || current is UpdateReaderStates.Rebooting
        ) current
        else DatecsReader.State.Disconnecting()
    }

    /**
     * Configuration can only start from NotConfigured; the message and context come from the
     * action, and info is kept from the current state.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState = when {
        current is DatecsReader.State.NotConfigured -> DatecsReader.State.ConfigurationStarting(
            current.info,
            start.message,
            start.context
        )
        else -> current
    }

    /**
     * A batch can begin once configuration has started or after a previous batch reported its
     * result. Each new batch starts with an empty result list and the context carried by the
     * action.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState = when {
        current is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        // After a ConfigurationResult the next batch replaces the finished one and keeps the same
        // configuration context. Any other state ignores the batch.
        current is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context
        )
        else -> current
    }
}
