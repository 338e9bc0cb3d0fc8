package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

class DatecsReaderV2 : DatecsReader, MultiTransportReader {
    /**
     * Extends AssertionError, so it is an Error, and a catch of Exception will not stop it.
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    private val state: com.torlatro.sdk.commons.state.State<ReaderState>

    private val bluetoothAddress: String

    /**
     * Only a declined transaction with the same id reacts. When showFailureMessage is false, the
     * text is never shown and the state jumps straight to PaymentCanceledMessageShown.
     */
    private fun reduce(current: ReaderState, message: Action.ShowPaymentCanceledMessage): ReaderState = when (current) {
        is State.TransactionDeclined -> when (current.transaction.id) {
            message.transactionId ->
                if (current.showFailureMessage) {
                    State.ShowingPaymentCanceledMessage(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.reason,
                        message.message
                    )
                } else {
                    State.PaymentCanceledMessageShown(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.reason
                    )
                }
            else -> current
        }

        else -> current
    }

    /**
     * The thank-you text is accepted only after the card is removed. For any other state, or
     * another transaction id, the state is returned unchanged.
     */
    private fun reduce(current: ReaderState, message: Action.ShowThankYouMessage): ReaderState = when (current) {
        is State.CardIsRemoved -> when (current.transaction.id) {
            message.transactionId ->
                State.ShowingThankYouMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.payload,
                    message.message
                )
            else -> current
        }

        else -> current
    }

    /**
     * Approval is accepted from three states, each only for the matching id. isDetachedFromReader
     * is carried over because CompleteTransaction later branches on it.
     */
    private fun reduce(current: ReaderState, approved: Action.TransactionApproved): ReaderState = when (current) {
        is State.TransactionValidated -> when (current.transaction.id) {
            approved.id ->
                State.TransactionApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    approved.payload,
                    current.isDetachedFromReader
                )

            else -> current
        }

        is State.SignatureCollected -> when (current.transaction.id) {
            approved.id ->
                State.TransactionApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    approved.payload,
                    current.isDetachedFromReader
                )

            else -> current
        }

        is State.TransactionAuthFastContactlessApproved -> when (current.transaction.id) {
            // Only the fast contactless path passes the extra true argument to
            // TransactionApproved.
            approved.id -> State.TransactionApproved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                approved.payload,
                current.isDetachedFromReader,
                true
            )

            else -> current
        }

        else -> throwIfConnected(current, approved)
    }

    /**
     * A cancel for a different transaction, or a state that is not a transaction state, leaves the
     * state as it is.
     */
    private fun reduce(current: ReaderState, transaction: Action.CancelTransaction): ReaderState = when (current) {
        is TransactionReaderStates -> when (current.transaction.id) {
            // Some states end at once as declined or canceling. Others are rebuilt as the same
            // state with the reason attached, so the cancel takes effect when that step finishes.
            // Transaction states not listed here ignore the cancel.
            transaction.transactionId -> when (current) {
                is State.TransactionStarted -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    transaction.showFailureMessage
                )

                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.options,
                    current.message,
                    transaction.reason
                )

                is State.WaitingForInstallment -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason
                )

                is State.FetchDescriptorsBatch -> State.FetchDescriptorsCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason
                )

                is State.HasDescriptors -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                is State.WaitingForGratuity -> State.CancelGratuityRequested(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    transaction.reason
                )

                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.error,
                    current.message,
                    transaction.reason
                )

                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                is State.TransactionFetchingCardState -> State.TransactionFetchingCardState(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    transaction.reason
                )

                is State.TransactionInitializing -> State.TransactionInitializing(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context,
                    current.command,
                    transaction.reason
                )

                is State.TransactionInitialized -> State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason,
                    false
                )

                is State.TransactionMessageFromReader -> State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    transaction.reason,
                    false
                )

                is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.descriptors,
                    current.context
                )

                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByApp(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )

                is State.SignatureCollecting -> State.SignatureCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload
                )

                is State.GratuityTypeNotSupported -> State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    transaction.reason,
                    true
                )

                else -> current
            }

            else -> current
        }

        else -> current
    }

    /**
     * Only the Configured to ready path notifies DatecsV2CrashHub. WaitingForAmount switches
     * without it.
     */
    private fun reduce(current: ReaderState, ready: Action.SetReady): ReaderState = when (current) {
        is State.Configured -> {
            DatecsV2CrashHub.onReaderReady(bluetoothAddress)
            State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)
        }
        is State.WaitingForAmount -> State.SwitchingToReady(current.info, current.stats, current.configuration, ready.message)

        // Already switching; keep the pending state.
        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, ready)
    }

    /**
     * Waiting for amount can be entered from Configured or Ready, but not from WaitingForAmount
     * itself.
     */
    private fun reduce(current: ReaderState, amount: Action.SetWaitingForAmount): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

        is State.Ready -> State.SwitchingToWaitingForAmount(current.info, current.stats, current.configuration, amount.message)

        // Already switching; keep the pending state.
        is State.SwitchingToReady, is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, amount)
    }

    /**
     * Stop is accepted only after TransactionCompleted. FetchingBatteryStats takes configuration
     * before stats, unlike the other constructors here.
     */
    private fun reduce(current: ReaderState, transaction: Action.StopTransaction): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(current.info, current.configuration, current.stats)

        else -> throwIfConnected(current, transaction)
    }

    /**
     * A completion for another transaction id, or in a state not listed, is ignored rather than
     * rejected.
     */
    private fun reduce(current: ReaderState, transaction: Action.CompleteTransaction): ReaderState = when (current) {
        is State.ThankYouMessageShown -> when (current.transaction.id) {
            transaction.transactionId -> State.TransactionCompleted(current.info, current.stats, current.configuration, current.transaction)
            else -> current
        }

        is State.PaymentCanceledMessageShown -> when (current.transaction.id) {
            transaction.transactionId -> State.TransactionCompleted(current.info, current.stats, current.configuration, current.transaction)
            else -> current
        }

        is State.TransactionApproved -> when (current.transaction.id) {
            // An approved transaction still attached to the reader cannot be completed directly.
            // The shown path for it runs from CardIsRemoved through the thank-you message to
            // ThankYouMessageShown.
            transaction.transactionId ->
                if (current.isDetachedFromReader) {
                    State.TransactionCompletedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.payload
                    )
                } else {
                    throw UnexpectedActionForState(current, transaction)
                }
            else -> current
        }

        else -> current
    }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(current: ReaderState, updating: Action.SetUpdating): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToUpdating(current.info, current.stats, current.configuration, updating.message)
        else -> throwIfConnected(current, updating)
    }

    /**
     * Only the Preparing status moves to InProgress, starting with an empty list and the action's
     * commands and context. Other update statuses keep the state. States outside Updating ignore
     * the action.
     */
    private fun reduce(current: ReaderState, progress: Action.UpdateSetInProgress): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                    current.info,
                    current.stats.copy(updateStatus = DatecsSoftwareUpdater.Status.InProgress(emptyList(), progress.commands, progress.context)),
                    current.configuration
                )

                else -> current
            }

            else -> throwIfConnected(current, progress)
        }

        else -> current
    }

    /**
     * A failure is recorded only from UpdateStarted. Other update states keep their state, so a
     * late failure does not overwrite them.
     */
    private fun reduce(current: ReaderState, failed: Action.UpdateSetFailed): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateFailed(current.info, current.stats, current.configuration, failed.error)
            is UpdateReaderStates -> current
            else -> throwIfConnected(current, failed)
        }

        else -> current
    }

    /**
     * A restart from UpdateFailed goes back to UpdateStarted with the old stats, so the previous
     * updateStatus is kept. In UpdateStarted it applies only while the status is Preparing.
     */
    private fun reduce(current: ReaderState, restart: Action.UpdateRestart): ReaderState = when (current) {
        is State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(current.info, current.stats, current.configuration)
            else -> current
        }

        is State.UpdateFailed -> State.UpdateStarted(current.info, current.stats, current.configuration)
        else -> current
    }

    /**
     * A batch begins only from UpdateStarted. From UpdateBatch, the next step is either a command
     * (UpdateBatching) or a reboot (UpdateRebooting).
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateSetBatch): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateBatch(current.info, current.stats, current.configuration)
            else -> throwIfConnected(current, batch)
        }

        else -> current
    }

    /**
     * A command is run only from UpdateBatch, carrying the action's command into UpdateBatching.
     */
    private fun reduce(current: ReaderState, command: Action.UpdateRunCommand): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateBatching(current.info, current.stats, current.configuration, command.command)
            else -> throwIfConnected(current, command)
        }

        else -> current
    }

    /**
     * A reboot is entered only from UpdateBatch, with the command that triggers it.
     */
    private fun reduce(current: ReaderState, rebooting: Action.UpdateSetRebooting): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateRebooting(current.info, current.stats, current.configuration, rebooting.command)
            else -> throwIfConnected(current, rebooting)
        }

        else -> current
    }

}
