/*
 * Drives a Datecs touch card reader through a state machine: each overloaded reduce takes the
 * current ReaderState and one Action and returns the next state, without changing the state passed
 * in. The states follow a path from configuration batches and update-descriptor fetching to
 * battery stats, then through a transaction's gratuity, installment, final-amount and descriptor
 * steps until it is declined or carries on. Each transition copies info, stats and configuration
 * forward from the current state and adds the fields the action brings. States a reducer does not
 * match are either returned unchanged or handed to throwIfConnected with the action. The sequence
 * counter is the only state shared across calls.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * The reader and accessibility-support behaviour comes from the two interfaces; every reduce
 * overload here is private, so states only change through whatever dispatches actions to these
 * functions.
 */
class DatecsReaderTouchV1 : DatecsReader, ReaderWithAccessibilitySupport {
    /**
     * Shared counter for the whole reader; each RequestGratuity transition into WaitingForGratuity
     * takes its next value to number the crone command, so two gratuity requests in a row get two
     * different numbers.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * A batch result only means something while a configuration batch is in flight; it pairs that
     * batch's info and context with the result and the action's context, and every other state
     * goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult) = when {
        current is DatecsReader.State.ConfigurationBatch -> DatecsReader.State.ConfigurationResult(
                current.info,
                current.configurationContext,
                result.result,
                result.context
        )
        else -> throwIfConnected(current, result)
    }

    /**
     * Ends configuration communication only after a batch result has been recorded; in any other
     * state the command is dropped and the state stays the same rather than being reported.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand) = when (current) {
        is DatecsReader.State.ConfigurationResult -> DatecsReader.State.ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
        )
        else -> current
    }

    /**
     * Any of the four in-progress configuration states moves to ConfigurationFailing and keeps
     * only info plus the error and message. Unlike most reducers here, a failure arriving in any
     * other state is silently ignored.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed) = when {
        current is DatecsReader.State.ConfigurationStarted -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationBatch -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.ConfigurationResult -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        else -> current
    }

    /**
     * Configuration can finish straight from ConfigurationStarted without any batch, as well as
     * after communication has finished; both move on to fetching update descriptors with the
     * action's configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone) = when (current) {
        is DatecsReader.State.ConfigurationCommunicationFinished -> {
            DatecsReader.State.FetchUpdateDescriptors(
                    current.info,
                    done.configuration
            )
        }
        is DatecsReader.State.ConfigurationStarted -> DatecsReader.State.FetchUpdateDescriptors(
                current.info,
                done.configuration
        )
        else -> current
    }

    /**
     * Only the settled ConfigurationFailed state can be reset to NotConfigured;
     * ConfigurationFailing is not matched, so it falls through to throwIfConnected.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is DatecsReader.State.ConfigurationFailed -> {
            DatecsReader.State.NotConfigured(current.info)
        }
        else -> throwIfConnected(current, state)
    }

    /**
     * Always returns Invalid, whatever the current state, so an invalid transport overrides every
     * other step.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport) = DatecsReader.State.Invalid

    /**
     * A descriptor batch can only start from FetchUpdateDescriptors; the new batch state keeps the
     * configuration, stores the action's commands and context, and its second list starts empty.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> DatecsReader.State.FetchUpdateDescriptorsBatch(
                    current.info,
                    current.configuration,
                    batch.commands,
                    emptyList(),
                    batch.context
            )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Whether or not any batches ran, finishing update descriptors moves on to fetching battery
     * stats, with stats built only from the reported status.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone) = when (current) {
        is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(status = done.status)
            )
        }
        is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.FetchingBatteryStats(
                    current.info,
                    current.configuration,
                    CardReaderStats.create(status = done.status)
            )
        }
        else -> throwIfConnected(current, done)
    }

    /**
     * A failure during update-descriptor fetching counts as a configuration failure and keeps
     * info, error and message; outside those two fetch states it goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed) = when {
        current is DatecsReader.State.FetchUpdateDescriptors -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> {
            DatecsReader.State.ConfigurationFailing(
                    current.info,
                    failed.error,
                    failed.message
            )
        }
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction can start from Ready, WaitingForAmount or any of the update states except
     * UpdateBatching, and all of them become TransactionStarted carrying their existing stats and
     * configuration.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction) = when {
        current is DatecsReader.State.Ready -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.WaitingForAmount -> DatecsReader.State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction
        )
        current is DatecsReader.State.UpdateStarted -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.UpdateFailed -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        current is DatecsReader.State.UpdateBatch -> DatecsReader.State.TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
        )
        // While an update batch is still being sent, the state stays UpdateBatching and keeps its
        // command, but now also carries the transaction.
        current is DatecsReader.State.UpdateBatching -> DatecsReader.State.UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                current.command,
                transaction.transaction
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Fetching descriptors only starts once the final amount is known; the batch state carries the
     * transaction and the action's commands, and its second list starts empty.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch) = when (current) {
        is DatecsReader.State.HasFinalAmount -> DatecsReader.State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.commands,
            emptyList()
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * If the descriptor fetcher fails after the final amount is set, the transaction is declined
     * with a null second-to-last field and the failure's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed) = when (current) {
        is DatecsReader.State.HasFinalAmount -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * If descriptor fetching was canceled, the descriptors are ignored and the transaction is
     * declined with the reason stored when it was canceled; otherwise the finished batch becomes
     * HasDescriptors.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors) = when (current) {
        is DatecsReader.State.FetchDescriptorsCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
        )
        is DatecsReader.State.FetchDescriptorsBatch -> DatecsReader.State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors
        )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * Branch order matters. The first branch smart-casts current to TransactionReaderStates so
     * later branches can read transaction.id. If the reader holds transaction A and the request is
     * for B, current is returned unchanged and the sequence is not advanced.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity) = when {
        current !is TransactionReaderStates         -> current
        current.transaction.id != gratuity.transaction.id -> current
        // The sequence value is only taken inside this branch or the next one, so ignored or
        // rejected requests leave the counter untouched.
        current is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue())
        )
        current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue())
        )
        // Transactions that are already declined, failing or completed ignore late gratuity
        // requests instead of going to throwIfConnected.
        current is DatecsReader.State.TransactionDeclined   -> current
        current is TransactionReaderStates.Failing -> current
        current is TransactionReaderStates.Completed -> current
        else                                                -> throwIfConnected(current, gratuity)
    }

    /**
     * Same guards and order as RequestGratuity, but the gratuity is collected in the app, so
     * WaitingForGratuity gets no reader command and no sequence value is used.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestInAppGratuity) = when {
        current !is TransactionReaderStates         -> current
        current.transaction.id != gratuity.transaction.id -> current
        current is DatecsReader.State.TransactionStarted -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                null
        )
        current is DatecsReader.State.GratuityErrorMessageShown -> DatecsReader.State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                null
        )
        current is DatecsReader.State.TransactionDeclined   -> current
        current is TransactionReaderStates.Failing -> current
        current is TransactionReaderStates.Completed -> current
        else                                                -> throwIfConnected(current, gratuity)
    }

    /**
     * Cancelling only applies when a cancel has been requested for the same transaction id; the
     * transaction is then declined with the action's reason.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity) = when {
        current is DatecsReader.State.CancelGratuityRequested && current.transaction.id == gratuity.id -> {
            current.transaction.gratuity
            DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * A gratuity failure declines the transaction only from TransactionStarted or GratuityProvided
     * when the ids match; any other state, or a different id, goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity) = when {
        current is DatecsReader.State.TransactionStarted && current.transaction.id == gratuity.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        current is DatecsReader.State.GratuityProvided && current.transaction.id == gratuity.id -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, gratuity.reason)
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * The new state takes value.transaction rather than the current one, so a transaction that now
     * includes the gratuity replaces the stored transaction.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue) = when {
        current is DatecsReader.State.TransactionStarted && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        current is DatecsReader.State.GratuityProvided && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        current is DatecsReader.State.WaitingForGratuity && current.transaction.id == value.transaction.id -> DatecsReader.State.HasGratuityValue(current.info, current.stats, current.configuration, value.transaction)
        else -> throwIfConnected(current, value)
    }

    /**
     * The request type, max percentage and allow-cents flag are copied from GratuityProvided so
     * the error message state still holds the original request along with the error and message.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage) = when {
        current is DatecsReader.State.GratuityProvided && current.transaction.id == message.id -> DatecsReader.State.ShowingGratuityErrorMessage(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.maxPercentage, current.allowCents, message.error, message.message)
        else -> throwIfConnected(current, message)
    }

    /**
     * An installment failure declines the transaction either before installment options were shown
     * (HasGratuityValue) or while waiting for a choice.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, installment.reason)
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id  -> DatecsReader.State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, installment.reason)
        else -> throwIfConnected(current, installment)
    }

    /**
     * Showing installment options is only possible right after the gratuity value is known; the
     * message state starts with a null last field.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == installment.id -> DatecsReader.State.ShowingWaitingForInstallmentMessage(current.info, current.stats, current.configuration, current.transaction, installment.options, installment.message, null)
        else -> throwIfConnected(current, installment)
    }

    /**
     * The chosen option is recorded only when the reader is waiting for an installment on the same
     * transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when {
        current is DatecsReader.State.WaitingForInstallment && current.transaction.id == installment.id -> DatecsReader.State.InstallmentSelected(current.info, current.stats, current.configuration, current.transaction, installment.option)
        else -> throwIfConnected(current, installment)
    }

    /**
     * The final amount can follow straight after the gratuity value when no installment is needed,
     * or after an installment was selected; both use amount.transaction as the transaction from
     * now on.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount) = when {
        current is DatecsReader.State.HasGratuityValue && current.transaction.id == amount.transaction.id -> DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction, )
        current is DatecsReader.State.InstallmentSelected && current.transaction.id == amount.transaction.id -> DatecsReader.State.HasFinalAmount(current.info, current.stats, current.configuration, amount.transaction, )
        else -> throwIfConnected(current, amount)
    }

}
