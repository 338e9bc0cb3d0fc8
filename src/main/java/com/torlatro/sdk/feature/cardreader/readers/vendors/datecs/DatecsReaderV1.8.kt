package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * Datecs reader. The reducers below turn the current reader state and an
 * incoming action into the next state.
 */
internal class DatecsReaderV1(
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val sequence: SequenceNumberImpl,
) : DatecsReader {

    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is HasGratuityValue && current.transaction.id == amount.transaction.id ->
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        current is InstallmentSelected && current.transaction.id == amount.transaction.id ->
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        else -> current.throwIfConnected(amount)
    }


    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when (current) {
        is HasDescriptors -> TransactionFetchingCardState(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = transaction.context,
            command = transaction.command.toCroneCommand(sequence.nextValue())
        )
        else -> current.throwIfConnected(transaction)
    }

    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is TransactionConfirmedByReader && current.transaction.id == auth.id ->
            TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        else -> current.throwIfConnected(auth)
    }

    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is TransactionCanceledByReader && current.transaction.id == validation.id ->
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        else -> current.throwIfConnected(validation)
    }

    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when (current) {
        is HasDescriptors -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        is TransactionInitializationFailed -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason
        )
        else -> current.throwIfConnected(failed)
    }

    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is TransactionAuthCanceled && current.transaction.id == batch.id ->
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                listOf(current.event.rawData()),
                false,
            )
        current is TransactionAuthRequired && current.transaction.id == batch.id ->
            TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        current is TransactionAuthFastContactlessRequestSent && current.transaction.id == batch.id ->
            TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.transactionConfig,
                batch.commands,
                emptyList(),
                emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        else -> current
    }

    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
        is TransactionAuthBatchStandby -> TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload,
        )
        else -> current.throwIfConnected(command)
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = when {
        current !is TransactionAuthorizerState || current.transaction.id != failed.id -> current
        current is TransactionAuthFastContactlessRequestSent -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
            current.isTxStopped -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            failed.sendAbort -> TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                failed.reason,
                false,
                null,
                current.transactionConfig,
            )
            else -> TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                failed.reason,
                true,
                null,
                null,
            )
        }
        current is TransactionAuthFastContactlessApproveOnHold -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
            else -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
        }
        current is TransactionAuthFastContactlessApproved -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
            else -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
        }
        (current is TransactionAuthRequired && current.isTxStopped) || current is TransactionAuthCanceled -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        else -> TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            failed.reason,
            true,
            null
        )
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = when {
        current !is TransactionAuthorizerState -> current
        current.transaction.id != failed.id -> current
        current is TransactionAuthFastContactlessDeclined && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        current is TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        current is TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
        else -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason,
        )
    }

    private fun reduce(
        current: ReaderState,
        done: Action.TransactionAuthorizerBatchDone
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
        )
        is TransactionAuthBatchStandby -> TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
        )
        is OnlinePinEntrance,
        is TransactionAuthBatchDone -> current
        else -> current.throwIfConnected(done)
    }

    private fun reduce(
        current: ReaderState,
        request: Action.TransactionAuthorizerFastContactLessRequest
    ): ReaderState = when {
        current is TransactionAuthRequired && current.transaction.id == request.id ->
            TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        abort: Action.TransactionAuthorizerFastContactlessAbort
    ): ReaderState = when {
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == abort.id ->
            TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                abort.failureReason,
            )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState = when {
        current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed && current.transaction.id == reader.id ->
            TransactionCompletedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reader.approvedPayload,
            )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false,
        )
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false,
        )
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessApproveOnHold -> current
        else -> current.throwIfConnected(hold)
    }

    private fun reduce(
        current: ReaderState,
        hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false,
        )
        is TransactionAuthBatchStandby -> TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false,
        )
        is OnlinePinEntrance,
        is TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> current.throwIfConnected(hold)
    }

    private fun reduce(
        current: ReaderState,
        restart: Action.TransactionAuthorizerFastContactlessRestart
    ): ReaderState {
        return when {
            current is TransactionAuthFastContactlessDeclined && current.transaction.id == restart.transaction.id ->
                when {
                    current.isDetachedFromReader ->
                        TransactionFailedDetachedFromReader(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.transactionConfig,
                            restart.failureReason
                        )
                    else ->
                        HasFinalAmount(
                            current.info,
                            current.stats,
                            current.configuration,
                            restart.transaction,
                        )
                }
            else -> current
        }
    }

    private fun reduce(
        current: ReaderState,
        status: Action.GetCardStatus
    ): ReaderState = when {
        current is ApprovedMessageShown && current.transaction.id == status.transactionId -> WaitingCardStatus(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        )
        else -> current
    }

    private fun reduce(
        current: ReaderState,
        message: Action.ShowRemoveCardMessage
    ): ReaderState = when {
        current is RemoveCardState.CardStatus && current.transaction.id == message.command.transactionId -> {
            ShowingRemoveCardMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                message.command
            )
        }
        else -> current
    }

}
