/*
 * Implements the transition rules of a Datecs card reader as a set of private `reduce` overloads.
 * Each overload takes the current `ReaderState` and one kind of `Action` and returns the next
 * state. States that an action does not apply to are either returned unchanged or passed to
 * `throwIfConnected`. The rules trace a configuration path (not configured, then batches and
 * results, then update descriptors, then battery stats) and a transaction path (start, gratuity,
 * descriptors, installments). A single sequence counter is shared by every call on the instance
 * and numbers the gratuity commands.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Holds no state besides `sequence`; every `reduce` is a pure mapping from the current state and
 * one action, except where it draws a sequence value.
 */
class DatecsReaderV1 : DatecsReader {

    /**
     * Advanced only when a gratuity request moves into `WaitingForGratuity`. Each such move takes
     * a fresh value, so a prompt shown again after an error gets a different number from the first
     * one.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * With an approved payload, a failed send while waiting on the auth batch becomes the
     * fast-contactless finish failure carrying that payload. With a null payload it falls back to
     * `Disconnecting`.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent) = when (current) {
        is State.TransactionAuthBatchWaiting ->
            current.approvedPayload?.let {
                State.TransactionAuthFcFinishTxFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    it,
                )
            } ?: State.Disconnecting()
        is State.DisplayApprovedMessage -> if (current.isFastContactlessTx) State.TransactionAuthFcDisplayApprovedMessageFailed(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.payload,
        ) else State.Disconnecting()
        is ReaderState.Disconnected, is UpdateReaderStates.Rebooting -> current
        else -> State.Disconnecting()
    }

    /**
     * Only a `NotConfigured` reader starts configuring. A repeated start in any other state leaves
     * the state unchanged.
     */
    private fun reduce(current: ReaderState, start: Action.ConfigurationStart) = when (current) {
        is State.NotConfigured -> State.ConfigurationStarting(current.info, start.message, start.context)
        else -> current
    }

    /**
     * Accepts a batch both right after configuration starts and after a previous batch result, so
     * configuration can loop batch → result → batch. Each new batch starts with an empty response
     * list.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch) = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context,
        )
        is State.ConfigurationResult -> State.ConfigurationBatch(
            current.info,
            current.configurationContext,
            batch.commands,
            emptyList(),
            batch.context,
        )
        else -> current
    }

    /**
     * A batch result is only meaningful while a batch is outstanding. Any other state is handed to
     * `throwIfConnected`.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult) = when (current) {
        is State.ConfigurationBatch -> State.ConfigurationResult(
            current.info,
            current.configurationContext,
            result.result,
            result.context,
        )
        else -> throwIfConnected(current, result)
    }

    /**
     * Finishing requires a result first. The named commands, software update and PIN bypass
     * support from the action are carried into the finished state.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand) = when (current) {
        is State.ConfigurationResult -> State.ConfigurationCommunicationFinished(
            current.info,
            command.namedCommands,
            command.softwareUpdate,
            command.pinByPassSupport,
        )
        else -> current
    }

    /**
     * Any in-progress configuration stage can fail into `ConfigurationFailing`, keeping only the
     * reader info. A failure that arrives after configuration has moved on leaves the state
     * unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed) = when (current) {
        is State.ConfigurationStarted -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationCommunicationFinished -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.ConfigurationResult -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> current
    }

    /**
     * Done is accepted either after communication finished or straight from
     * `ConfigurationStarted`, so a reader that needs no batches skips them. Both paths lead to
     * fetching update descriptors with the final configuration.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone) = when (current) {
        is State.ConfigurationCommunicationFinished -> State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )
        is State.ConfigurationStarted -> State.FetchUpdateDescriptors(
            current.info,
            done.configuration,
        )
        else -> current
    }

    /**
     * Returns to `NotConfigured` only once the failure has reached `ConfigurationFailed`, not
     * while it is still failing.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState) = when (current) {
        is State.ConfigurationFailed -> State.NotConfigured(
            current.info,
        )
        else -> throwIfConnected(current, state)
    }

    /**
     * Ignores the current state: an invalid transport always yields `State.Invalid`.
     */
    private fun reduce(current: ReaderState, transport: Action.InvalidTransport) = State.Invalid

    /**
     * Descriptor commands are batched only from `FetchUpdateDescriptors`, with an empty response
     * list.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch) = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            batch.commands,
            emptyList(),
            batch.context,
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Completion is accepted with or without a preceding batch. The reported status becomes the
     * initial `CardReaderStats` passed on to battery stats fetching.
     */
    private fun reduce(current: ReaderState, done: Action.UpdateDescriptorsDone) = when (current) {
        is State.FetchUpdateDescriptors -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(status = done.status),
        )
        is State.FetchUpdateDescriptorsBatch -> State.FetchingBatteryStats(
            current.info,
            current.configuration,
            CardReaderStats.create(status = done.status),
        )
        else -> throwIfConnected(current, done)
    }

    /**
     * A descriptor fetch failure reuses the configuration failure state, so it takes the same
     * recovery path as a failed configuration.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateDescriptorsFailed) = when (current) {
        is State.FetchUpdateDescriptors -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        is State.FetchUpdateDescriptorsBatch -> State.ConfigurationFailing(
            current.info,
            failed.error,
            failed.message,
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * A transaction can start from `Ready`, while waiting for an amount, or during most update
     * states, which are all replaced by `TransactionStarted`. During `UpdateBatching` the state
     * stays `UpdateBatching` but records the transaction, so the running batch is not interrupted.
     */
    private fun reduce(current: ReaderState, transaction: Action.StartTransaction) = when (current) {
        is State.Ready -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.WaitingForAmount -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateStarted -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateFailed -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateBatch -> State.TransactionStarted(
            current.info,
            current.stats,
            current.configuration,
            transaction.transaction,
        )
        is State.UpdateBatching -> State.UpdateBatching(
            current.info,
            current.stats,
            current.configuration,
            current.command,
            transaction.transaction,
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Matches any state of the `HasFinalAmount` kind. The transaction's descriptor commands start
     * with no responses.
     */
    private fun reduce(current: ReaderState, batch: Action.DescriptorFetcherBatch) = when (current) {
        is State.HasFinalAmount -> State.FetchDescriptorsBatch(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            batch.commands,
            emptyList(),
        )
        else -> throwIfConnected(current, batch)
    }

    /**
     * Declines with a null fifth argument and the fetcher's reason.
     */
    private fun reduce(current: ReaderState, failed: Action.DescriptorFetcherFailed) = when (current) {
        is State.HasFinalAmount -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            failed.reason,
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * If the fetch was cancelled, descriptors that still arrive do not resume the transaction; it
     * is declined with the reason stored at cancellation.
     */
    private fun reduce(current: ReaderState, descriptors: Action.SetHasDescriptors) = when (current) {
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            current.reason,
        )
        is State.FetchDescriptorsBatch -> State.HasDescriptors(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            descriptors.descriptors,
        )
        else -> throwIfConnected(current, descriptors)
    }

    /**
     * Only transaction states react to a gratuity request. Every other state is returned unchanged
     * rather than raising.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity) = when (current) {
        is TransactionReaderStates -> when {
            // A request for a different transaction is ignored by returning the current state.
            current.transaction.id != gratuity.transaction.id -> current
            // Only the `Total`, `Extra` and `Percent` request types are supported; any other type
            // is rejected without contacting the reader.
            gratuity.requestType !is GratuityRequestType.Total &&
                gratuity.requestType !is GratuityRequestType.Extra &&
                gratuity.requestType !is GratuityRequestType.Percent ->
                State.GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents,
                )
            // Rejects a type the reader firmware is too old for. For example, with
            // `softwareVersionCode` 100 and `minPAVersionCode` 120, the request becomes
            // `GratuityTypeNotSupported`.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> State.GratuityTypeNotSupported(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
            )
            // Stores `gratuity.transaction` rather than the current one, and builds the reader
            // command with the next sequence value.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // After an error message has been shown, the same request prompts the reader again
            // with a newly numbered command.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                gratuity.transaction,
                gratuity.requestType,
                gratuity.maxPercentage,
                gratuity.allowCents,
                gratuity.command.toCroneCommand(sequence.nextValue()),
            )
            // Declined, failing or completed transactions ignore a late gratuity request instead
            // of raising.
            current is State.TransactionDeclined || current is TransactionReaderStates.Failing || current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    /**
     * Cancelling is accepted only after a cancel was requested for the same transaction id. The
     * request parameters are kept and the action's reason is added.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity) = when (current) {
        is State.CancelGratuityRequested -> if (current.transaction.id != gratuity.id) {
            throwIfConnected(current, gratuity)
        } else {
            current.transaction.gratuity
            State.CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                gratuity.reason,
            )
        }

        else -> throwIfConnected(current, gratuity)
    }

    /**
     * Gratuity failure declines the transaction, either before a prompt was needed or after a tip
     * was provided, but only when the ids match.
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity) = when (current) {
        is State.TransactionStarted -> if (current.transaction.id == gratuity.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
        } else {
            throwIfConnected(current, gratuity)
        }
        is State.GratuityProvided -> if (current.transaction.id == gratuity.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason,
            )
        } else {
            throwIfConnected(current, gratuity)
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * The new state takes `value.transaction`, replacing the stored one so the chosen tip is
     * carried forward. This is also accepted from `GratuityTypeNotSupported`, letting the payment
     * continue when the tip type was rejected.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue) = when (current) {
        is State.TransactionStarted -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        is State.GratuityProvided -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        is State.GratuityTypeNotSupported -> if (current.transaction.id == value.transaction.id) {
            State.HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction,
            )
        } else {
            throwIfConnected(current, value)
        }
        else -> throwIfConnected(current, value)
    }

    /**
     * Only a provided gratuity can be rejected with an error message. The request type, maximum
     * percentage and cents setting are kept so the prompt can be repeated.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage) = when (current) {
        is State.GratuityProvided -> if (current.transaction.id == message.id) {
            State.ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
            )
        } else {
            throwIfConnected(current, message)
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Installment failure declines the transaction, whether it happens before the installment
     * prompt or while waiting for a selection.
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment) = when (current) {
        is State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
        } else {
            throwIfConnected(current, installment)
        }
        is State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Installments start only once the gratuity value is set. The message state begins with a null
     * final argument.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment) = when (current) {
        is State.HasGratuityValue -> if (current.transaction.id == installment.id) {
            State.ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * A selection is accepted only while waiting for installments on the same transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment) = when (current) {
        is State.WaitingForInstallment -> if (current.transaction.id == installment.id) {
            State.InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option,
            )
        } else {
            throwIfConnected(current, installment)
        }
        else -> throwIfConnected(current, installment)
    }
}
