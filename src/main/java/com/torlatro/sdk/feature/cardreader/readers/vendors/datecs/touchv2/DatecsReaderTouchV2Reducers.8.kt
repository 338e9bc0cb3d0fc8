package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.toOfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

// Maps each reader action onto the next Datecs Touch v2 reader state.
class DatecsReaderTouchV2Reducers(
    private val reader: DatecsReaderTouchV2
) {

    /**
     * A cancel never throws. States that are not transaction states, and transactions whose id
     * differs from action.transactionId, are returned unchanged.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CancelTransaction
    ): ReaderState = when (current) {
        is TransactionReaderStates -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // Some states move to a cancel or decline state. Others (installment message, gratuity
            // error message, fetching card state, initializing) are rebuilt as the same state with
            // only the reason set. Those record the cancel without leaving the step in progress.
            // States not listed stay unchanged.
            when (this) {
                is State.TransactionStarted -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    payload = null,
                    reason = action.reason,
                    showFailureMessage = action.showFailureMessage
                )

                is State.ShowingWaitingForInstallmentMessage -> State.ShowingWaitingForInstallmentMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    options = options,
                    message = message,
                    reason = action.reason
                )

                is State.WaitingForInstallment -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    payload = null,
                    reason = action.reason
                )

                is State.WaitingForGratuity -> State.CancelGratuityRequested(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    requestType = requestType,
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                    reason = action.reason
                )

                is State.ShowingGratuityErrorMessage -> State.ShowingGratuityErrorMessage(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    requestType = requestType,
                    maxPercentage = maxPercentage,
                    allowCents = allowCents,
                    error = error,
                    message = message,
                    reason = action.reason
                )

                is State.GratuityErrorMessageShown -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    payload = null,
                    reason = action.reason,
                    showFailureMessage = true
                )

                is State.FetchDescriptorsBatch -> State.FetchDescriptorsCanceled(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    reason = action.reason
                )

                is State.HasDescriptors -> State.TransactionDeclined(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    payload = null,
                    reason = action.reason,
                    showFailureMessage = true
                )

                is State.TransactionFetchingCardState -> State.TransactionFetchingCardState(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    descriptors = descriptors,
                    context = context,
                    command = command,
                    reason = action.reason
                )

                is State.TransactionInitializing -> State.TransactionInitializing(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    descriptors = descriptors,
                    context = context,
                    command = command,
                    reason = action.reason
                )

                is State.TransactionInitialized -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.TransactionMessageFromReader -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.SelectPaymentApp -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.SelectingPaymentApp -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.PaymentAppSelected -> cancelTransaction(
                    current = this,
                    action = action
                )

                is State.PinEntrance -> State.PinEntranceCanceledByApp(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    digits = digits,
                    descriptors = descriptors,
                    context = context
                )

                is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByApp(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    digits = digits,
                    transactionConfig = transactionConfig
                )

                is State.SignatureCollecting -> State.SignatureCanceled(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    merchantInfo = merchantInfo,
                    payload = payload
                )

                else -> current
            }
        } ?: current
        else -> current
    }

    /**
     * A switch already under way, in either direction, is left alone, so a pending switch is never
     * overridden. Ready itself is not listed here.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetReady
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.WaitingForAmount -> State.SwitchingToReady(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.SwitchingToReady,
        is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Mirrors SetReady. WaitingForAmount itself is not listed, and a switch already under way is
     * kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetWaitingForAmount
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.Ready -> State.SwitchingToWaitingForAmount(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        is State.SwitchingToReady,
        is State.SwitchingToWaitingForAmount -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * Only a completed transaction can be stopped. The transaction is dropped and the reader goes
     * on to fetch battery stats. No transaction id is checked.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.StopTransaction
    ): ReaderState = when (current) {
        is State.TransactionCompleted -> State.FetchingBatteryStats(
            info = current.info,
            configuration = current.configuration,
            stats = current.stats,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * A completion that arrives while disconnecting or disconnected is ignored rather than treated
     * as unexpected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.CompleteTransaction
    ): ReaderState = when (current) {
        is State.ThankYouMessageShown -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // The thank-you path keeps only the transaction; the message state itself is dropped.
            State.TransactionCompleted(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction
            )
        } ?: current

        is State.PaymentCanceledMessageShown -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // A canceled-payment message ends in the same TransactionCompleted as the thank-you
            // path.
            State.TransactionCompleted(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction
            )
        } ?: current

        is State.TransactionApproved -> current.takeIf { it.transaction.id == action.transactionId }?.run {
            // An approved transaction completes here only when detached from the reader. An
            // attached one throws UnexpectedActionForState directly, without going through
            // throwIfConnected.
            if (isDetachedFromReader) {
                State.TransactionCompletedDetachedFromReader(
                    info = info,
                    stats = stats,
                    configuration = configuration,
                    transaction = transaction,
                    transactionConfig = transactionConfig,
                    payload = payload
                )
            } else throw UnexpectedActionForState(current, action)
        } ?: current

        is State.Disconnecting,
        is State.Disconnected -> current

        else -> throwIfConnected(current, action)
    }

    /**
     * An update can start only from Configured.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetUpdating
    ): ReaderState = when (current) {
        is State.Configured -> State.SwitchingToUpdating(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            message = action.message
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Only an UpdateStarted whose status is still Preparing moves to InProgress. The action's
     * commands become the current batch, and the pending list starts empty. Any other status
     * leaves the state as is, so a repeated action changes nothing. States outside
     * ReaderState.Updating are ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetInProgress
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> when (current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                    info = current.info,
                    stats = current.stats.copy(
                        updateStatus = DatecsSoftwareUpdater.Status.InProgress(
                            commands = emptyList(),
                            current = action.commands,
                            context = action.context
                        )
                    ),
                    configuration = current.configuration
                )

                else -> current
            }

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * A failure while in another UpdateReaderStates state is ignored. Only UpdateStarted records
     * the error.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetFailed
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateFailed(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                error = action.error
            )

            is UpdateReaderStates -> current

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * A Preparing UpdateStarted is rebuilt with the same info, stats and configuration. From
     * UpdateFailed the error is dropped, but stats and their updateStatus carry over unchanged
     * into the new UpdateStarted.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRestart
    ): ReaderState = when (current) {
        is State.UpdateStarted -> when (current.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> current
        }

        is State.UpdateFailed -> State.UpdateStarted(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration
        )

        else -> current
    }

    /**
     * Only UpdateStarted can begin a batch; the update status in stats is carried over unchanged.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetBatch
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateStarted -> State.UpdateBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * The command is attached only when a batch is open. Another command while UpdateBatching is
     * not accepted here.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRunCommand
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateBatching(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * The reboot command is recorded so the rebooting state knows which command caused it.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateSetRebooting
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateBatch -> State.UpdateRebooting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                command = action.command
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * Reconnecting is entered only after UpdateApplying. States outside ReaderState.Updating are
     * ignored.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateReconnect
    ): ReaderState = when (current) {
        is ReaderState.Updating -> when (current) {
            is State.UpdateApplying -> State.UpdateReconnecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            else -> throwIfConnected(current, action)
        }

        else -> current
    }

    /**
     * On reboot timeout, info, stats and configuration are dropped and Disconnecting starts with
     * its defaults.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateRebootTimeout
    ): ReaderState = when (current) {
        is UpdateReaderStates.Rebooting -> State.Disconnecting()
        else -> current
    }

    /**
     * The transaction is replaced by the action's one without an id check, and the state returns
     * to TransactionInitialized. Descriptors and context are kept.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.UpdateTransaction
    ): ReaderState = when (current) {
        is State.TransactionMessageFromReader -> State.TransactionInitialized(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = action.transaction,
            descriptors = current.descriptors,
            context = current.context
        )

        else -> current
    }

    /**
     * Both the auth-required path and the fast contactless path end in the same finishing state.
     * The online auth event is stored as payload, and an id mismatch changes nothing.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFinishOfflineAuth
    ): ReaderState = when (current) {
        is State.TransactionAuthRequired -> current.takeIf { it.transaction.id == action.id }?.run {
            // transactionConfig is carried over from the auth-required state.
            State.TransactionAuthOfflineAuthFinishing(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = action.onlineAuthEvent
            )
        } ?: current

        is State.TransactionAuthFastContactlessRequestSent -> current.takeIf { it.transaction.id == action.id }?.run {
            // Same result as the auth-required branch, so later steps need not know which path was
            // taken.
            State.TransactionAuthOfflineAuthFinishing(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = action.onlineAuthEvent
            )
        } ?: current

        else -> current
    }

    /**
     * Only a completed offline transaction with a matching id is parsed. Anything else is returned
     * unchanged.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerParseOfflineOnlineAuth
    ): ReaderState = when (current) {
        is State.TransactionOfflineTxCompleted -> current.takeIf { it.transaction.id == action.id }?.run {
            // Only the first entry of onlineAuthEvent becomes receipt data, while the whole
            // onlineAuthEvent is kept as payload. An empty onlineAuthEvent makes this index throw
            // instead of leaving the state unchanged.
            val receiptData: OfflineReceiptData = action.onlineAuthEvent[0].toOfflineReceiptData()
            State.TransactionAuthParseOnlineAuthEventDone(
                info = info,
                stats = stats,
                configuration = configuration,
                transaction = transaction,
                transactionConfig = transactionConfig,
                payload = action.onlineAuthEvent,
                receiptData = receiptData
            )
        } ?: current

        else -> current
    }
}
