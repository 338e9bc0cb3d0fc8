package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Computes the next ReaderState for each Action. Where an action does not fit the current state,
 * most branches shown here return that state unchanged rather than failing.
 */
internal class DatecsReaderTouchV2Reducers(
    @Suppress("unused")
    private val reader: DatecsReaderTouchV2,
    private val logger: Log,
) {

    /**
     * This when has no else branch, so the compiler requires a branch for every Action type. A new
     * action type will not compile until it is routed here.
     */
    fun reduce(current: ReaderState, action: Action): ReaderState = when (action) {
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
        is Action.TransactionAuthorizerFastContactLessRequest -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessApproveOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessDeclinedOnHold -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessRestart -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessAbort -> reduce(current, action)
        is Action.TransactionAuthorizerFcCompletedDetachedFromReader -> reduce(current, action)
        is Action.TransactionAuthorizerFastContactlessFailed -> reduce(current, action)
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
        is Action.TransactionAuthorizerFinishOfflineAuth -> reduce(current, action)
        is Action.TransactionAuthorizerParseOfflineOnlineAuth -> reduce(current, action)
    }

    /**
     * Acts only on status 0. Any other status, or any state not listed below, leaves the current
     * state unchanged.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status == 0) {
            if (current is DatecsReader.State.TransactionInitialized) {
                return DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            // Re-entering the same state type replaces whatever message was shown with InsertCard.
            if (current is DatecsReader.State.TransactionMessageFromReader) {
                return DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            // After offline auth has finished, this response turns the transaction into
            // TransactionAuthOfflineTxCompleteFailed instead of showing a message.
            if (current is DatecsReader.State.TransactionAuthOfflineAuthFinished) {
                return DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.onlineAuthEvent,
                )
            }
        }
        return current
    }

    /**
     * A response counts as the answer only if a request exists and their sequence numbers match.
     * Anything else is kept in events and the state keeps waiting.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatchWaiting,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = if (command == null || command.sequence != response.sequence) {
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
            current.cachedOrderApiData,
        )
    } else {
        // A matched response adds its raw data to results, so two results become three. The state
        // returns to TransactionAuthBatch, which takes no pending command.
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
            current.cachedOrderApiData,
        )
    }

    /**
     * In standby every response is appended to events, whether or not it matches the request.
     * Fields not passed here take the constructor defaults.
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
        cachedOrderApiData = current.cachedOrderApiData,
    )

    /**
     * Order matters here. States that are waiting on a request/response exchange take every
     * response first, whatever its command code or validity. Only outside those states is a
     * response checked and dispatched by its code.
     */
    private fun reduce(current: ReaderState, action: Action.Response): ReaderState = when (current) {
        is DatecsReader.State.ConfigurationBatch ->
            onConfigurationResponse(current, action.request, action.response)
        is DatecsReader.State.FetchUpdateDescriptorsBatch ->
            onFetchUpdateDescriptorsResponse(current, action.request, action.response)
        is DatecsDescriptorsFetcherStates ->
            onFetchDescriptorsResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatch ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatchStandby ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.TransactionAuthBatchWaiting ->
            onOnlineAuthResponse(current, action.request, action.response)
        is DatecsReader.State.UpdateBatching ->
            onUpdateBatchResponse(current, action.request, action.response)
        else -> if (!action.response.isValid) {
            // An invalid response outside the batch states is not ignored; it drops the reader
            // into Disconnecting.
            logger.d("Not valid command received: ${action.response}")
            DatecsReader.State.Disconnecting()
        } else {
            // Dispatch by the command code reported by the reader
            when (action.response.command) {
                257 -> onDeviceInfo(current, action.response)
                258 -> onCardStatus(current, action.response)
                1025 -> onInitTransaction(current, action.response)
                1027 -> onTransactionCanceled(current, action.response)
                1031 -> onPaymentAppSelected(current, action.response)
                1032 -> onOfflineAuthFinished(current, action.response)
                1034 -> onTransactionCanceledNoUI(current, action.response)
                1153 -> onOnlineAuthRequired(current, action.response)
                1154 -> onTransactionCompleted(current, action.response)
                1155 -> onOnlinePinCompleted(current, action.response)
                1156 -> onSelectPaymentApp(current, action.response)
                1178 -> onPinEntranceStarted(current, action.response)
                1180 -> onPinEntranceCanceled(current, action.response)
                1183 -> onPinDigitEntered(current, action.response)
                1190 -> onPinEntryScreenShown(current, action.response)
                1281 -> onDisplayText(current, action.response)
                // The three presentation codes share one handler and differ only in the
                // CardPresenceState passed.
                33171 -> onCardPresented(current, CardPresenceState.CardInserted)
                33172 -> onCardRemoved(current, action.response)
                33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
                33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
                33182 -> onDeviceCvmRequired(current, action.response)
                33185 -> onTryOtherCard(current, action.response)
                33186 -> onTryOtherInterface(current, action.response)
                // Both codes share one handler; true for 33431 and false for 33432.
                33431 -> onChargeStateChanged(current, true)
                33432 -> onChargeStateChanged(current, false)
                else -> {
                    // Unknown command codes are only logged, so the reader can report codes this
                    // reducer does not handle without breaking the flow.
                    logger.d("Unknown command: ${action.response}")
                    current
                }
            }
        }
    }

    /**
     * Only Initial or Disconnected can start a connection. A Connect in any other state is
     * ignored, so a repeated Connect does nothing.
     */
    private fun reduce(current: ReaderState, action: Action.Connect): ReaderState =
        if (current is ReaderState.Initial || current is ReaderState.Disconnected) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }

    /**
     * The same transport event means different things. After an update reboot the reader is in an
     * unknown state; on a first connect it goes to ResetState.
     */
    private fun reduce(current: ReaderState, action: Action.TransportReady): ReaderState = when (current) {
        is DatecsReader.State.UpdateReconnecting -> DatecsReader.State.Unknown
        is DatecsReader.State.Connecting -> DatecsReader.State.ResetState
        else -> current
    }

    /**
     * A null request never matches, because a null sequence is never equal to the response's
     * sequence.
     */
    private fun onUpdateBatchResponse(
        current: DatecsReader.State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand,
    ): ReaderState = if ((command?.sequence == response.sequence)) {
        // The update status is read from stats, not from the state, so the two must agree.
        val status = current.stats.updateStatus
        // A mismatch means stats and state are inconsistent, so this fails hard rather than
        // guessing. After this check, status is smart-cast to InProgress.
        if (status !is DatecsSoftwareUpdater.Status.InProgress) {
            throw AssertionError("Not expected update state [$status] for current state [$current]")
        }
        // Only results grows; commands and context are carried over unchanged for the next step.
        val newStats = current.stats.copy(
            updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                status.results + response.rawData(),
                status.commands,
                status.context,
            ),
        )
        // Go back to the transaction if the update batch ran during one
        if (current.transaction != null) DatecsReader.State.TransactionStarted(current.info, newStats, current.configuration, current.transaction)
        else DatecsReader.State.UpdateBatch(current.info, newStats, current.configuration)
    } else {
        // Unlike the auth waiting state, a non-matching response here is dropped rather than
        // recorded.
        current
    }

    /**
     * Throws UnexpectedActionForState when the action arrives while connected; otherwise returns
     * the state unchanged.
     */
    private fun throwIfConnected(current: ReaderState, action: Action) = when {
        current.isConnected() -> throw UnexpectedActionForState(current, action)
        else -> current
    }
}
