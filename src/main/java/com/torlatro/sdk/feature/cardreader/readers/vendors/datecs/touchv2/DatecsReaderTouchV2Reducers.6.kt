package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.supportsCancelTxNoUI
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

// Reducers that turn an incoming action and the current reader state into the next state.
class DatecsReaderTouchV2Reducers(private val reader: DatecsReaderTouchV2) {

    /**
     * All three gratuity stages accept a value for the same transaction id. The state takes the
     * action's transaction, which replaces the one held so far. Any other state, or a different
     * id, goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SetGratuityValue) =
        (current as? DatecsReader.State.TransactionStarted)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.GratuityProvided)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.WaitingForGratuity)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasGratuityValue(info, stats, configuration, action.transaction)
        } ?: throwIfConnected(current, action)

    /**
     * Only GratuityProvided can show an error. Its request type, percentage limit and cents
     * setting are kept so the request can be shown again with the error and message.
     */
    private fun reduce(current: ReaderState, action: Action.ShowGratuityErrorMessage) =
        (current as? DatecsReader.State.GratuityProvided)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.ShowingGratuityErrorMessage(
                info,
                stats,
                configuration,
                transaction,
                requestType,
                maxPercentage,
                allowCents,
                action.error,
                action.message,
            )
        } ?: throwIfConnected(current, action)

    /**
     * The last argument starts as null, and only the options and message from the action are set
     * here.
     */
    private fun reduce(current: ReaderState, action: Action.WaitForInstallment) =
        (current as? DatecsReader.State.HasGratuityValue)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.ShowingWaitingForInstallmentMessage(
                info,
                stats,
                configuration,
                transaction,
                action.options,
                action.message,
                null,
            )
        } ?: throwIfConnected(current, action)

    /**
     * This accepts only WaitingForInstallment, not the ShowingWaitingForInstallmentMessage state
     * that WaitForInstallment produces.
     */
    private fun reduce(current: ReaderState, action: Action.SelectInstallment) =
        (current as? DatecsReader.State.WaitingForInstallment)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.InstallmentSelected(info, stats, configuration, transaction, action.option)
        } ?: throwIfConnected(current, action)

    /**
     * The final amount can follow the gratuity value directly, skipping installments, or follow a
     * selected installment.
     */
    private fun reduce(current: ReaderState, action: Action.SetFinalAmount) =
        (current as? DatecsReader.State.HasGratuityValue)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasFinalAmount(info, stats, configuration, action.transaction)
        } ?: (current as? DatecsReader.State.InstallmentSelected)?.takeIf { it.transaction.id == action.transaction.id }?.run {
            DatecsReader.State.HasFinalAmount(info, stats, configuration, action.transaction)
        } ?: throwIfConnected(current, action)

    /**
     * No transaction id check is made here. sequence.nextValue() is called on every reduction, so
     * reducing the same action twice consumes two sequence numbers.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransaction) =
        (current as? DatecsReader.State.HasDescriptors)?.run {
            DatecsReader.State.TransactionFetchingCardState(
                info,
                stats,
                configuration,
                transaction,
                descriptors,
                action.context,
                action.command.toCroneCommand(sequence.nextValue()),
            )
        } ?: throwIfConnected(current, action)

    /**
     * Descriptors and context from payment app selection are carried into the selecting state
     * alongside the new command.
     */
    private fun reduce(current: ReaderState, action: Action.SelectExtApp) =
        (current as? DatecsReader.State.SelectPaymentApp)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.SelectingPaymentApp(
                info,
                stats,
                configuration,
                transaction,
                action.command.toCroneCommand(sequence.nextValue()),
                descriptors,
                context,
            )
        } ?: throwIfConnected(current, action)

    /**
     * A reader-side cancel still goes to authorization, just like a reader confirmation. The same
     * config and response are stored in both cases.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth) =
        (current as? DatecsReader.State.TransactionConfirmedByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, action.config, action.response)
        } ?: (current as? DatecsReader.State.TransactionCanceledByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionAuthRequired(info, stats, configuration, transaction, action.config, action.response)
        } ?: throwIfConnected(current, action)

    /**
     * Validation is only reachable from a reader-side cancel, and it starts with the trailing flag
     * false.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation) =
        (current as? DatecsReader.State.TransactionCanceledByReader)?.takeIf { it.transaction.id == action.id }?.run {
            DatecsReader.State.TransactionValidating(info, stats, configuration, transaction, action.config, action.response, false)
        } ?: throwIfConnected(current, action)

    /**
     * Neither source state is checked against a transaction id. The declined state gets a null
     * transaction config because no authorization config exists yet.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransactionFailed) = when (current) {
        is DatecsReader.State.HasDescriptors -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        )
        is DatecsReader.State.TransactionInitializationFailed -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        )
        else -> throwIfConnected(current, action)
    }

    /**
     * A mismatched id yields null, which falls through to throwIfConnected, the same as an
     * unexpected state.
     */
    private fun reduce(current: ReaderState, action: Action.FailGratuity) = when (current) {
        is DatecsReader.State.TransactionStarted -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        is DatecsReader.State.GratuityProvided -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * A failure is accepted both before the installment prompt (HasGratuityValue) and while
     * waiting for a selection, for the matching id only.
     */
    private fun reduce(current: ReaderState, action: Action.FailInstallment) = when (current) {
        is DatecsReader.State.HasGratuityValue -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        is DatecsReader.State.WaitingForInstallment -> if (current.transaction.id == action.id) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            reason = action.reason,
        ) else null
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * There is no id check. Batch and standby both move to waiting, keeping the commands, results
     * and events gathered so far and recording the command now being run.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerRunCommand) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchWaiting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.commands,
            current.results,
            current.events,
            action.command,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * OnlinePinEntrance and an already finished batch are returned as they are, so a repeated
     * batch-done is a no-op there. Moving to the done state drops the commands, results and events
     * and keeps only the payloads and config.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatchDone) = when (current) {
        is DatecsReader.State.TransactionAuthBatch -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.TransactionAuthBatchStandby -> DatecsReader.State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )
        is DatecsReader.State.OnlinePinEntrance,
        is DatecsReader.State.TransactionAuthBatchDone,
        -> current
        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Unlike most reducers here, this one never throws. A mismatched id or an unexpected state
     * returns current unchanged, so a late or duplicate batch is ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatch) = when (current) {
        is DatecsReader.State.TransactionAuthCanceled -> if (current.transaction.id == action.id) {
            // After an authorizer cancel, the canceling event's raw data becomes the only response
            // passed on for validation.
            DatecsReader.State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                listOf(current.event.rawData()),
                false,
            )
        } else null

        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            // Results and events start empty. They are carried forward through
            // TransactionAuthBatchWaiting by the run-command reducer.
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                emptyList(),
                emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This also falls back to current instead of throwing. isTxStopped is carried over so that a
     * later authorizer failure can decline instead of cancel.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFastContactLessRequest) = when (current) {
        is DatecsReader.State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            DatecsReader.State.TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        } else null

        else -> null
    } ?: current

    // A transaction already stopped on the reader is declined; otherwise the reader is asked to cancel it.
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFailed) = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == action.id) when (current) {
            is DatecsReader.State.TransactionAuthFastContactlessRequestSent -> {
                // Order matters: a transaction already stopped on the reader is declined even when
                // the action asks for an abort, because isTxStopped is checked before sendAbort.
                when {
                    current.isTxStopped -> DatecsReader.State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        reason = action.reason,
                    )

                    // An explicit abort keeps the transaction config and passes false for the flag
                    // that the automatic cancel paths below set to true.
                    action.sendAbort -> DatecsReader.State.TransactionCanceling(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        action.reason,
                        false,
                        null,
                        current.transactionConfig,
                    )

                    else -> {
                        when {
                            // Readers that cannot cancel without UI get the ordinary canceling
                            // state. Otherwise the no-UI variant is used, which takes one more
                            // trailing argument.
                            !current.info.supportsCancelTxNoUI() -> DatecsReader.State.TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                action.reason,
                                true,
                                null,
                            )

                            else -> DatecsReader.State.TransactionCancelingNoUI(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                action.reason,
                                true,
                                null,
                                null,
                            )
                        }
                    }
                }
            }

            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            is DatecsReader.State.TransactionAuthFastContactlessApproved -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            is DatecsReader.State.TransactionAuthRequired -> if (current.isTxStopped) DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            ) else null

            is DatecsReader.State.TransactionAuthCanceled -> DatecsReader.State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                reason = action.reason,
            )

            else -> null
        } ?: when {
            // This covers any authorizer state not handled above, including
            // TransactionAuthRequired when the reader has not stopped the transaction. Such states
            // cancel on the reader and do not decline. A failure for a different transaction id,
            // or while no authorizer state is active, leaves the state unchanged.
            !current.info.supportsCancelTxNoUI() -> DatecsReader.State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                true,
                null,
            )

            else -> DatecsReader.State.TransactionCancelingNoUI(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                true,
                null,
            )
        } else current
        else -> current
    }
}
