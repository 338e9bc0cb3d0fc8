package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Extra
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Percent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType.Total

// The private reduce overloads turn the current reader state and an incoming action into the
// next state for transaction, gratuity, installment and authorization steps.
internal class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    /**
     * One counter serves every Crone command built here: each gratuity request and each
     * transaction init takes the next value, so a rejected or ignored action consumes no number.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * A transaction can start from the idle states and from any update state. During
     * UpdateBatching the batch carries on and the transaction is only recorded in the state.
     */
    private fun reduce(current: ReaderState, startTransaction: Action.StartTransaction): ReaderState = when (current) {
        is Ready -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is WaitingForAmount -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateStarted -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateFailed -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateBatch -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        is UpdateBatching -> UpdateBatching(current.info, current.stats, current.configuration, current.command, startTransaction.transaction)
        is SwitchingToWaitingForAmount -> TransactionStarted(current.info, current.stats, current.configuration, startTransaction.transaction)
        else -> current.throwIfConnected(startTransaction)
    }

    /**
     * Descriptor fetching begins with an empty results list beside the batch commands.
     */
    private fun reduce(current: ReaderState, descriptorFetcherBatch: Action.DescriptorFetcherBatch): ReaderState = when (current) {
        is HasFinalAmount -> FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, descriptorFetcherBatch.commands, listOf())
        else -> current.throwIfConnected(descriptorFetcherBatch)
    }

    private fun reduce(current: ReaderState, descriptorFetcherFailed: Action.DescriptorFetcherFailed): ReaderState = when (current) {
        is HasFinalAmount -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, descriptorFetcherFailed.reason)
        else -> current.throwIfConnected(descriptorFetcherFailed)
    }

    /**
     * If the fetch was canceled, arriving descriptors are dropped and the transaction is declined
     * with the reason stored at cancel time.
     */
    private fun reduce(current: ReaderState, setHasDescriptors: Action.SetHasDescriptors): ReaderState = when (current) {
        is FetchDescriptorsCanceled -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)
        is FetchDescriptorsBatch -> HasDescriptors(current.info, current.stats, current.configuration, current.transaction, setHasDescriptors.descriptors)
        else -> current.throwIfConnected(setHasDescriptors)
    }

    private fun reduce(current: ReaderState, requestGratuity: Action.RequestGratuity): ReaderState = when (current) {
        is TransactionReaderStates -> when {
            // A gratuity request for another transaction leaves the state as it is instead of
            // going to throwIfConnected, unlike the other gratuity actions below.
            current.transaction.id != requestGratuity.transaction.id -> current
            // Only Total, Extra and Percent are handled; any other request type becomes
            // GratuityTypeNotSupported before the version check runs.
            requestGratuity.requestType !is Total && requestGratuity.requestType !is Extra && requestGratuity.requestType !is Percent -> GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
            )

            // The reader's softwareVersionCode must be at least the request type's
            // minPAVersionCode, or the type is reported as not supported.
            current.info.software.softwareVersionCode < requestGratuity.requestType.minPAVersionCode -> GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
            )

            // A sequence number is consumed only when the state actually moves to
            // WaitingForGratuity.
            current is TransactionStarted -> WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                requestGratuity.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
                requestGratuity.command.toCroneCommand(sequence.nextValue()),
            )

            current is GratuityErrorMessageShown -> WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                requestGratuity.transaction,
                requestGratuity.requestType,
                requestGratuity.maxPercentage,
                requestGratuity.allowCents,
                requestGratuity.command.toCroneCommand(sequence.nextValue()),
            )

            // Late gratuity requests after a decline, failure or completion are ignored rather
            // than treated as out of order.
            current is TransactionDeclined || current is Failing || current is Completed -> current

            else -> current.throwIfConnected(requestGratuity)
        }

        else -> current
    }

    /**
     * A cancel for another transaction goes to throwIfConnected, not silently ignored.
     */
    private fun reduce(current: ReaderState, action: Action.CancelGratuity): ReaderState = when (current) {
        is CancelGratuityRequested -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                action.reason,
            )
        }

        else -> current.throwIfConnected(action)
    }

    private fun reduce(current: ReaderState, action: Action.FailGratuity): ReaderState = when (current) {
        is TransactionStarted -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        is GratuityProvided -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * GratuityTypeNotSupported is accepted here too, so a transaction whose gratuity type was
     * rejected still moves on to HasGratuityValue. The action's transaction replaces the stored
     * one.
     */
    private fun reduce(current: ReaderState, action: Action.SetGratuityValue): ReaderState = when (current) {
        is TransactionStarted -> when {
            current.transaction.id != action.transaction.id -> current.throwIfConnected(action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        is GratuityProvided -> when {
            current.transaction.id != action.transaction.id -> current.throwIfConnected(action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        is GratuityTypeNotSupported -> when {
            current.transaction.id != action.transaction.id -> current.throwIfConnected(action)
            else -> HasGratuityValue(current.info, current.stats, current.configuration, action.transaction)
        }

        else -> current.throwIfConnected(action)
    }

    private fun reduce(current: ReaderState, action: Action.ShowGratuityErrorMessage): ReaderState = when (current) {
        is GratuityProvided -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                action.error,
                action.message,
            )
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * An installment failure is accepted before installment options are shown and while the reader
     * waits for a choice.
     */
    private fun reduce(current: ReaderState, action: Action.FailInstallment): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        is WaitingForInstallment -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, action.reason)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * Installments can only be offered after the gratuity value is set. The new state starts with
     * null as its last field.
     */
    private fun reduce(current: ReaderState, action: Action.WaitForInstallment): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> ShowingWaitingForInstallmentMessage(current.info, current.stats, current.configuration, current.transaction, action.options, action.message, null)
        }

        else -> current.throwIfConnected(action)
    }

    private fun reduce(current: ReaderState, action: Action.SelectInstallment): ReaderState = when (current) {
        is WaitingForInstallment -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> InstallmentSelected(current.info, current.stats, current.configuration, current.transaction, action.option)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * The final amount can follow the gratuity step directly or an installment choice. In both
     * cases the action's transaction replaces the stored one.
     */
    private fun reduce(current: ReaderState, action: Action.SetFinalAmount): ReaderState = when (current) {
        is HasGratuityValue -> when {
            current.transaction.id != action.transaction.id -> current.throwIfConnected(action)
            else -> HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
        }

        is InstallmentSelected -> when {
            current.transaction.id != action.transaction.id -> current.throwIfConnected(action)
            else -> HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * Building the init command takes the next sequence number. Descriptors and the action's
     * context are carried into the card-state fetch.
     */
    private fun reduce(current: ReaderState, initTransaction: Action.InitTransaction): ReaderState = when (current) {
        is HasDescriptors -> TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            initTransaction.context,
            initTransaction.command.toCroneCommand(sequence.nextValue()),
        )

        else -> current.throwIfConnected(initTransaction)
    }

    /**
     * Authorization can only be requested once the reader has confirmed the transaction, and only
     * for the same transaction id.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth): ReaderState = when (current) {
        is TransactionConfirmedByReader -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionAuthRequired(current.info, current.stats, current.configuration, current.transaction, action.config, action.response)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * Validation starts only from a reader-side cancel, with false as its last field.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation): ReaderState = when (current) {
        is TransactionCanceledByReader -> when {
            current.transaction.id != action.id -> current.throwIfConnected(action)
            else -> TransactionValidating(current.info, current.stats, current.configuration, current.transaction, action.config, action.response, false)
        }

        else -> current.throwIfConnected(action)
    }

    /**
     * WakeUp is ignored in every state but Sleeping, and the cn value is carried into WakingUp.
     */
    private fun reduce(current: ReaderState, action: Action.WakeUp): ReaderState = when (current) {
        is Sleeping -> WakingUp(current.cnValue)

        else -> current
    }

    /**
     * The wakeup chain data is kept in AwaitingAwake. Any state other than WakingUp goes to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SendWakeupChain): ReaderState = when (current) {
        is WakingUp -> AwaitingAwake(action.data)

        else -> current.throwIfConnected(action)
    }

    /**
     * An init failure declines the transaction with the action's reason, both before the init
     * command was sent and after TransactionInitializationFailed.
     */
    private fun reduce(current: ReaderState, initTransactionFailed: Action.InitTransactionFailed): ReaderState = when (current) {
        is HasDescriptors -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            initTransactionFailed.reason,
        )

        is TransactionInitializationFailed -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            initTransactionFailed.reason,
        )

        else -> current.throwIfConnected(initTransactionFailed)
    }

    // Batches for another transaction or in other states leave the state unchanged.
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when (current) {
        is TransactionAuthCanceled -> when {
            // A batch for another transaction leaves the state unchanged rather than going to
            // throwIfConnected. For a canceled authorization the batch goes straight to
            // validation, with the cancel event's raw data as the only response.
            current.transaction.id != batch.id -> current

            else -> TransactionValidating(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, listOf(current.event.rawData()),
                false,
            )
        }

        is TransactionAuthRequired -> when {
            // Each new authorizer batch starts with empty results and events lists and carries the
            // approved and declined payloads from the batch.
            current.transaction.id != batch.id -> current

            else -> TransactionAuthBatch(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, batch.commands,
                listOf(), listOf(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        }

        is TransactionAuthFastContactlessRequestSent -> when {
            current.transaction.id != batch.id -> current

            else -> TransactionAuthBatch(
                current.info, current.stats,
                current.configuration, current.transaction,
                batch.transactionConfig, batch.commands,
                listOf(), listOf(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
            )
        }

        else -> current
    }

    /**
     * Coming from TransactionAuthBatchStandby keeps the results and events gathered so far. Only
     * the command to run comes from the action.
     */
    private fun reduce(current: ReaderState, runBatch: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is TransactionAuthBatch -> TransactionAuthBatchWaiting(
            current.info, current.stats,
            current.configuration, current.transaction,
            current.transactionConfig, current.commands,
            current.results, current.events, runBatch.command,
            current.approvedPayload, current.declinedPayload,
        )

        is TransactionAuthBatchStandby -> TransactionAuthBatchWaiting(
            current.info, current.stats,
            current.configuration, current.transaction,
            current.transactionConfig, current.commands,
            current.results, current.events, runBatch.command,
            current.approvedPayload, current.declinedPayload,
        )

        else -> current.throwIfConnected(runBatch)
    }

}
