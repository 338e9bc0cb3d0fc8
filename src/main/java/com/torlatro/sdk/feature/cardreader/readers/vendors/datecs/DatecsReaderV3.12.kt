/*
 * Reduces Datecs reader state for a card payment: each private `reduce` overload takes the current
 * `ReaderState` and one `Action`, and returns the next state. That state is rebuilt from the
 * current `info`, `stats`, `configuration` and `transaction`. A payment moves through waking up,
 * transaction init, the gratuity (tipping) steps, optional installments, the final amount, and
 * then authorisation batches. The one piece of shared mutable data is `sequence`, which numbers
 * every Crone command built during a reduction. When an action does not fit the current state,
 * most overloads hand both to `throwIfConnected`, while a few return the current state unchanged.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

/**
 * Every transition is a separate `reduce` overload chosen by action type. A transition that needs
 * a matching transaction compares the id of the current state's transaction with the id carried by
 * the action.
 */
internal class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {

    /**
     * Numbers Crone commands. `nextValue()` is called only when `RequestGratuity` builds a
     * `WaitingForGratuity` or `InitTransaction` builds a `TransactionFetchingCardState`. Reducing
     * the same action twice therefore uses up two numbers, and the two commands differ in their
     * sequence value.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Acts only on `TransactionReaderStates`; any other state comes back unchanged, with no call
     * to `throwIfConnected`. The checks run in a fixed order: transaction id, then request type,
     * then reader software version, then the concrete state. So an unsupported or too-new tip type
     * is reported before the state is considered.
     */
    private fun reduce(current: ReaderState, gratuity: Action.RequestGratuity): ReaderState = when (current) {
        is TransactionReaderStates -> when {
            // A gratuity request for another transaction is ignored and the state is kept, instead
            // of reaching `throwIfConnected`.
            current.transaction.id != gratuity.transaction.id -> current
            // Only the Total, Extra and Percent request types pass. Any other type becomes
            // `GratuityTypeNotSupported`, which carries the requested type, `maxPercentage` and
            // `allowCents` so the unmet request stays visible.
            gratuity.requestType !is GratuityRequestType.Total &&
                gratuity.requestType !is GratuityRequestType.Extra &&
                gratuity.requestType !is GratuityRequestType.Percent ->
                State.GratuityTypeNotSupported(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = gratuity.requestType,
                    maxPercentage = gratuity.maxPercentage,
                    allowCents = gratuity.allowCents
                )
            // `minPAVersionCode` is checked only for the three accepted types. For example, a
            // reader reporting `softwareVersionCode` 100 against a minimum of 120 gets
            // `GratuityTypeNotSupported`, while a reader at exactly 120 passes to the state
            // checks.
            current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode ->
                State.GratuityTypeNotSupported(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    requestType = gratuity.requestType,
                    maxPercentage = gratuity.maxPercentage,
                    allowCents = gratuity.allowCents
                )
            // The new state takes the transaction from the action, not from the current state. The
            // gratuity command is converted with a fresh sequence number.
            current is State.TransactionStarted -> State.WaitingForGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = gratuity.transaction,
                requestType = gratuity.requestType,
                maxPercentage = gratuity.maxPercentage,
                allowCents = gratuity.allowCents,
                command = gratuity.command.toCroneCommand(sequence.nextValue())
            )
            // After a gratuity error message has been shown, the same request can start over. Each
            // retry builds its command with a new sequence number.
            current is State.GratuityErrorMessageShown -> State.WaitingForGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = gratuity.transaction,
                requestType = gratuity.requestType,
                maxPercentage = gratuity.maxPercentage,
                allowCents = gratuity.allowCents,
                command = gratuity.command.toCroneCommand(sequence.nextValue())
            )
            // Declined, failing and completed transactions keep their state
            current is State.TransactionDeclined ||
                current is TransactionReaderStates.Failing ||
                current is TransactionReaderStates.Completed -> current
            else -> throwIfConnected(current, gratuity)
        }
        else -> current
    }

    /**
     * The reason comes from the action. Request type, `maxPercentage` and `allowCents` are copied
     * from the `CancelGratuityRequested` state so the cancel can refer to the original request.
     */
    private fun reduce(current: ReaderState, gratuity: Action.CancelGratuity): ReaderState = when (current) {
        is State.CancelGratuityRequested -> when {
            // Unlike `RequestGratuity`, an id mismatch here is not ignored; it goes to
            // `throwIfConnected`.
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.CancelingGratuity(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                reason = gratuity.reason
            )
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * A gratuity failure ends the transaction as `TransactionDeclined` with the action's reason.
     * The positional `null` fills the parameter between `transaction` and `reason`. It applies
     * both before a tip was requested (`TransactionStarted`) and after one was given
     * (`GratuityProvided`).
     */
    private fun reduce(current: ReaderState, gratuity: Action.FailGratuity): ReaderState = when {
        current is State.TransactionStarted -> when {
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = gratuity.reason
            )
        }
        // Gives the same declined result as the `TransactionStarted` branch, only from the state
        // reached after a tip was provided.
        current is State.GratuityProvided -> when {
            current.transaction.id != gratuity.id -> throwIfConnected(current, gratuity)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = gratuity.reason
            )
        }
        else -> throwIfConnected(current, gratuity)
    }

    /**
     * Three states can accept a gratuity value, and in each one the action's transaction replaces
     * the current one. Only the `GratuityProvided` branch forwards `tippingCompletedEvent`; the
     * other two leave it to the constructor default.
     */
    private fun reduce(current: ReaderState, value: Action.SetGratuityValue): ReaderState = when {
        current is State.TransactionStarted -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction
            )
        }
        current is State.GratuityProvided -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction,
                tippingCompletedEvent = current.tippingCompletedEvent
            )
        }
        // An unsupported tip type does not stall the payment. Once a value is set for the same
        // transaction, it moves on to `HasGratuityValue` like the other paths.
        current is State.GratuityTypeNotSupported -> when {
            current.transaction.id != value.transaction.id -> throwIfConnected(current, value)
            else -> State.HasGratuityValue(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = value.transaction
            )
        }
        else -> throwIfConnected(current, value)
    }

    /**
     * Error text, display message and reader prompt come from the action. The gratuity request
     * fields are copied so a later `RequestGratuity` can be rebuilt from the resulting state.
     */
    private fun reduce(current: ReaderState, message: Action.ShowGratuityErrorMessage): ReaderState = when {
        current is State.GratuityProvided -> when {
            current.transaction.id != message.id -> throwIfConnected(current, message)
            else -> State.ShowingGratuityErrorMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                errorMessage = message.error,
                displayMessage = message.message,
                readerPrompt = message.readerPrompt
            )
        }
        else -> throwIfConnected(current, message)
    }

    /**
     * Lenient like `RequestGratuity`: a wrong id or any other state returns the current state. The
     * pending `command` is kept so the tip entry can resume after the error closes.
     */
    private fun reduce(current: ReaderState, e: Action.ShowTippingAmountError): ReaderState = when (current) {
        is State.TippingAmountErrorReceived -> when {
            current.transaction.id != e.id -> current
            else -> State.ShowingTippingAmountError(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents,
                errorMessage = e.error,
                displayMessage = e.message,
                readerPrompt = e.readerPrompt,
                command = current.command
            )
        }
        else -> current
    }

    /**
     * Goes back to waiting for the gratuity with the command already stored, so no new sequence
     * number is used. There is no id check, and the trailing positional `null` fills the last
     * `WaitingForGratuity` parameter.
     */
    private fun reduce(current: ReaderState, e: Action.CloseTippingAmountError): ReaderState = when (current) {
        is State.ShowingTippingAmountError -> State.WaitingForGratuity(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            requestType = current.requestType,
            maxPercentage = current.maxPercentage,
            allowCents = current.allowCents,
            command = current.command,
            null
        )
        else -> current
    }

    /**
     * Installment failure declines the transaction with the action's reason. It applies either
     * before the installment prompt (`HasGratuityValue`) or while waiting for a choice
     * (`WaitingForInstallment`).
     */
    private fun reduce(current: ReaderState, installment: Action.FailInstallment): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = installment.reason
            )
        }
        current is State.WaitingForInstallment -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                null,
                reason = installment.reason
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Starts the installment step after the gratuity value is known. The action's options and
     * message become `options` and `label`, and the last parameter is passed as `null`.
     */
    private fun reduce(current: ReaderState, installment: Action.WaitForInstallment): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.ShowingWaitingForInstallmentMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                options = installment.options,
                label = installment.message,
                null
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * Records the chosen installment option. It is accepted only in `WaitingForInstallment` with a
     * matching transaction id.
     */
    private fun reduce(current: ReaderState, installment: Action.SelectInstallment): ReaderState = when {
        current is State.WaitingForInstallment -> when {
            current.transaction.id != installment.id -> throwIfConnected(current, installment)
            else -> State.InstallmentSelected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                option = installment.option
            )
        }
        else -> throwIfConnected(current, installment)
    }

    /**
     * There are two ways to reach the final amount: straight from `HasGratuityValue` when no
     * installment is chosen, or from `InstallmentSelected`. In both, the action's transaction
     * replaces the current one.
     */
    private fun reduce(current: ReaderState, amount: Action.SetFinalAmount): ReaderState = when {
        current is State.HasGratuityValue -> when {
            current.transaction.id != amount.transaction.id -> throwIfConnected(current, amount)
            else -> State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        }
        current is State.InstallmentSelected -> when {
            current.transaction.id != amount.transaction.id -> throwIfConnected(current, amount)
            else -> State.HasFinalAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = amount.transaction
            )
        }
        else -> throwIfConnected(current, amount)
    }

    /**
     * Starts the transaction from `HasDescriptors` without an id check. It carries the descriptors
     * and the action's context forward, and builds the init command with the next sequence number.
     */
    private fun reduce(current: ReaderState, transaction: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            descriptors = current.descriptors,
            context = transaction.context,
            command = transaction.command.toCroneCommand(sequence.nextValue())
        )
        else -> throwIfConnected(current, transaction)
    }

    /**
     * Authorisation can be requested whether the reader confirmed or cancelled the transaction.
     * Both paths store the action's config as `transactionConfig` and its response as
     * `onCardScanActions`.
     */
    private fun reduce(current: ReaderState, auth: Action.RequestAuth): ReaderState = when {
        current is State.TransactionConfirmedByReader -> when {
            current.transaction.id != auth.id -> throwIfConnected(current, auth)
            else -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = auth.config,
                onCardScanActions = auth.response
            )
        }
        // A transaction the reader cancelled still moves to `TransactionAuthRequired` when the ids
        // match, the same as a confirmed one.
        current is State.TransactionCanceledByReader -> when {
            current.transaction.id != auth.id -> throwIfConnected(current, auth)
            else -> State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = auth.config,
                onCardScanActions = auth.response
            )
        }
        else -> throwIfConnected(current, auth)
    }

    /**
     * Only a reader-cancelled transaction can move to validation this way. The action's response
     * becomes `rawData`, and the last flag is passed as `false`.
     */
    private fun reduce(current: ReaderState, validation: Action.RequestValidation): ReaderState = when {
        current is State.TransactionCanceledByReader -> when {
            current.transaction.id != validation.id -> throwIfConnected(current, validation)
            else -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = validation.config,
                rawData = validation.response,
                false
            )
        }
        else -> throwIfConnected(current, validation)
    }

    /**
     * Only a sleeping reader starts waking, carrying its `cnValue` forward. In any other state the
     * action is a no-op, so repeated wake-ups do nothing.
     */
    private fun reduce(current: ReaderState, up: Action.WakeUp): ReaderState = when {
        current is State.Sleeping -> State.WakingUp(current.cnValue)
        else -> current
    }

    /**
     * The wake-up chain may only be sent while waking. Its data is kept in `AwaitingAwake` for the
     * next step.
     */
    private fun reduce(current: ReaderState, chain: Action.SendWakeupChain): ReaderState = when {
        current is State.WakingUp -> {
            State.AwaitingAwake(chain.data)
        }
        else -> throwIfConnected(current, chain)
    }

    /**
     * Neither branch checks the transaction id. A failed init declines the transaction with the
     * action's reason, both before and after a `TransactionInitializationFailed` state.
     */
    private fun reduce(current: ReaderState, failed: Action.InitTransactionFailed): ReaderState = when {
        current is State.HasDescriptors -> State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            null,
            reason = failed.reason
        )
        current is State.TransactionInitializationFailed -> State.TransactionDeclined(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            null,
            reason = failed.reason
        )
        else -> throwIfConnected(current, failed)
    }

    /**
     * Lenient: a wrong id or an unlisted state returns the current state. For a cancelled auth,
     * the batch is not run; the transaction goes to validation with a one-item `rawData` list
     * built from the stored event.
     */
    private fun reduce(current: ReaderState, batch: Action.TransactionAuthorizerBatch): ReaderState = when {
        current is State.TransactionAuthCanceled -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionValidating(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                rawData = listOf(current.event.rawData()),
                false
            )
        }
        // Starts a fresh batch with the action's commands and empty results and events. It stores
        // the approved and declined payloads and `cachedOrderApiData` for use once the batch
        // finishes.
        current is State.TransactionAuthRequired -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
                cachedOrderApiData = batch.cachedOrderApiData
            )
        }
        // Gives the same new batch as the `TransactionAuthRequired` branch, but from the state
        // after a fast contactless request was sent.
        current is State.TransactionAuthFastContactlessRequestSent -> when {
            current.transaction.id != batch.id -> current
            else -> State.TransactionAuthBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = batch.transactionConfig,
                commands = batch.commands,
                results = emptyList(),
                events = emptyList(),
                approvedPayload = batch.approvedPayload,
                declinedPayload = batch.declinedPayload,
                cachedOrderApiData = batch.cachedOrderApiData
            )
        }
        else -> current
    }

    /**
     * Marks one command as `pending`, while commands, results, events, payloads and cached data
     * carry over unchanged. It has no id check and works both from a new batch and from standby
     * between commands.
     */
    private fun reduce(current: ReaderState, command: Action.TransactionAuthorizerRunCommand): ReaderState = when {
        current is State.TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
            commands = current.commands,
            results = current.results,
            events = current.events,
            pending = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        // Standby resumes the same batch: the next command becomes pending and the results
        // collected so far are kept.
        current is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
            commands = current.commands,
            results = current.results,
            events = current.events,
            pending = command.command,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
        else -> throwIfConnected(current, command)
    }

}
