/*
 * Folds actions into the next ReaderState for a Datecs card reader: each reduce overload takes the
 * current state and one Action subtype and returns the successor, usually rebuilt from the current
 * state's info, stats, configuration and transaction plus the action's payload. Responses are
 * routed first by the current state, so batch, descriptor, auth and update states take every
 * response, and only then by the response's numeric command code. The configuration path moves
 * from NotConfigured through ConfigurationStarting, batch and result states to
 * FetchUpdateDescriptors and then FetchingBatteryStats. Actions that arrive in an unexpected state
 * either keep the current state or are handed to throwIfConnected.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.isPayPalTransaction
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger

// Reducers that fold each Action into the next reader state, dispatching responses by
// command code and handling the configuration, update, transaction and descriptor-fetching actions.
class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Used to record responses that fail isValid or carry an unrecognised command code.
     */
    private val logger: Log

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
        response.response.isValid().not() -> {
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
                current.info, current.configuration, CardReaderStats.create(status = done.status)
            )
        is DatecsReader.State.FetchUpdateDescriptorsBatch ->
            DatecsReader.State.FetchingBatteryStats(
                current.info, current.configuration, CardReaderStats.create(status = done.status)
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
}
