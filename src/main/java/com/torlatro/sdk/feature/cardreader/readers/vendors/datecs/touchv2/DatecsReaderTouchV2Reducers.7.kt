package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State

// Reducers that move the reader state forward for transaction authorizer, signature,
// validation and message-display actions.
class DatecsReaderTouchV2Reducers {

    /**
     * Batch and batch-standby both move to the approve-on-hold state with connectionLost reset to
     * false, taking the payload from the action. OnlinePinEntrance and an existing on-hold state
     * are returned unchanged, so a repeated action is a no-op. Any other state is handed to
     * throwIfConnected. No transaction id is compared here.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessApproveOnHold
    ) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = action.approvedPayload,
            connectionLost = false,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessApproveOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = action.approvedPayload,
            connectionLost = false,
        )
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * Mirrors the approve-on-hold reducer: batch or batch-standby becomes declined-on-hold with
     * connectionLost false. OnlinePinEntrance and an existing declined-on-hold state stay as they
     * are.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessDeclinedOnHold
    ) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = action.declinedPayload,
            connectionLost = false,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessDeclinedOnHold(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            declinedPayload = action.declinedPayload,
            connectionLost = false,
        )
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, action)
    }

    /**
     * Restart only applies to a declined fast contactless transaction with the same id. The new
     * HasFinalAmount takes action.transaction, not current.transaction, and transactionConfig is
     * not carried over.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessRestart
    ): ReaderState = if (
        current is State.TransactionAuthFastContactlessDeclined && current.transaction.id == action.transaction.id
    )
        State.HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
    else
        current

    /**
     * Abort only applies after a failed finish of a fast contactless transaction with the same id.
     * The result is a detached failure using the action's failureReason.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFastContactlessAbort
    ): ReaderState = if (
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == action.id
    )
        State.TransactionFailedDetachedFromReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            reason = action.failureReason,
        )
    else
        current

    /**
     * Only a failed display of the approved message, with a matching id, becomes a detached
     * completion. The approved payload comes from the action.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionAuthorizerFcCompletedDetachedFromReader
    ): ReaderState = if (
        current is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed
        && current.transaction.id == action.id
    )
        State.TransactionCompletedDetachedFromReader(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            approvedPayload = action.approvedPayload
        )
    else
        current

    private fun reduce(
            current: ReaderState,
            action: Action.TransactionAuthorizerFastContactlessFailed
    ) = when {
        // Any authorizer state with a matching id becomes declined. A stale action carrying
        // another transaction's id leaves the state untouched.
        current is TransactionAuthorizerState && current.transaction.id == action.id ->
            State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
            )
        else -> current
    }

    private fun reduce(current: ReaderState, action: Action.GetCardStatus) = when {
        // Card status is only requested once the approved message has been shown. The payload
        // carries over unchanged.
        current is State.ApprovedMessageShown && current.transaction.id == action.transactionId ->
            State.WaitingCardStatus(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage) =
        when {
            // The id is read from the command, and the command is stored in the new state
            // alongside the existing payload.
            current is RemoveCardState.CardStatus && current.transaction.id == action.command.transactionId ->
                State.ShowingRemoveCardMessage(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                    command = action.command
                )
            else -> current
        }

    /**
     * Three states lead to CardIsRemoved. Starting from ApprovedMessageShown skips the card-status
     * and remove-card-message steps. The payload is kept from the current state.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard) = when {
        current is State.CardPresentStatus && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is State.ApprovedMessageShown && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is State.RemoveCardMessageShown && current.transaction.id == action.transactionId ->
            State.CardIsRemoved(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage) = when {
        // Only an approved transaction with a matching id starts displaying the approved message.
        // The message text comes from the action.
        current is TransactionReaderStates.Approved && current.transaction.id == action.transactionId ->
            State.DisplayApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        else -> current
    }

    /**
     * Both branches give the same result. An Approved state can be marked as shown without first
     * passing through ShowingApprovedMessage.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetApprovedMessageShown
    ): ReaderState = when {
        current is State.ShowingApprovedMessage && current.transaction.id == action.transactionId ->
            State.ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        current is TransactionReaderStates.Approved && current.transaction.id == action.transactionId ->
            State.ApprovedMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )
        else -> current
    }

    /**
     * The transaction id is not checked here. merchantInfo, payload and message all come from the
     * action. Signature collection can start from a validated transaction or from an approved fast
     * contactless one. Any other state goes to throwIfConnected.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionRequireSignature
    ) =
        when (current) {
        is State.TransactionValidated ->
            State.SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = action.merchantInfo,
                payload = action.payload,
                message = action.message,
            )
        is State.TransactionAuthFastContactlessApproved ->
            State.SignatureCollecting(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = action.merchantInfo,
                payload = action.payload,
                message = action.message,
            )
        else -> throwIfConnected(current, action)
    }

    private fun reduce(
        current: ReaderState,
        action: Action.TransactionSignatureCollected
    ) = when {
        // Only an in-progress collection with a matching id accepts the signature. The result is
        // always attached to the reader (isDetachedFromReader false). merchantInfo and payload are
        // kept from the collecting state.
        current is State.SignatureCollecting && current.transaction.id == action.id ->
            State.SignatureCollected(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                merchantInfo = current.merchantInfo,
                payload = current.payload,
                signature = action.signature,
                isDetachedFromReader = false,
            )
        else -> current
    }

    private fun reduce(
            current: ReaderState,
            action: Action.TransactionSignatureFailed
    ) = when {
        // Any signature-collector state with a matching id ends as declined, carrying the action's
        // reason. Other states are unchanged.
        current is TransactionSignatureCollectorState && current.transaction.id == action.id ->
            State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = action.reason
            )
        else -> current
    }

    /**
     * On a matching id, a validation that was detached from the reader ends as a detached failure.
     * Otherwise it becomes an ordinary decline. Both use the action's reason.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.SetValidationFailed
    ) = when {
        current is State.TransactionValidating && current.transaction.id == action.id ->
            if (current.isDetachedFromReader)
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
                )
            else
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = action.reason
                )
        else -> current
    }

    private fun reduce(
            current: ReaderState,
            action: Action.SetTransactionValidated
    ) = when {
        // The detached flag is carried forward, so later approval keeps it. The payload is
        // replaced by the action's payload.
        current is State.TransactionValidating && current.transaction.id == action.id ->
            State.TransactionValidated(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
            )
        else -> current
    }

    /**
     * A restart goes back to HasFinalAmount using the action's transaction, and transactionConfig
     * is dropped. If validation was detached from the reader, there is no restart: the transaction
     * fails with the action's failureReason.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionValidationRestart
    ): ReaderState = if (
        current is State.TransactionValidating && current.transaction.id == action.transaction.id
    )
        if (current.isDetachedFromReader)
            State.TransactionFailedDetachedFromReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                reason = action.failureReason
            )
        else
            State.HasFinalAmount(current.info, current.stats, current.configuration, action.transaction)
    else
        current

    /**
     * Only a declined transaction with a matching id reacts. When showFailureMessage is false, the
     * showing step is skipped and the state goes straight to the shown state. transactionConfig is
     * not carried into either result.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.ShowPaymentCanceledMessage
    ) =
        when (current) {
            is State.TransactionDeclined -> when {
                current.transaction.id == action.transactionId ->
                    if (current.showFailureMessage)
                        State.ShowingPaymentCanceledMessage(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = current.reason,
                            message = action.message
                        )
                    else
                        State.PaymentCanceledMessageShown(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            reason = current.reason
                        )
                else -> current
            }
            else -> current
        }

    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage) = when {
        // The thank-you message is only shown after the card has been removed, for the same
        // transaction.
        current is State.CardIsRemoved && current.transaction.id == action.transactionId ->
            State.ShowingThankYouMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload,
                message = action.message
            )
        else -> current
    }

    /**
     * Four source states lead to TransactionApproved, and each one requires a matching id. A
     * mismatched id keeps the current state. Any unlisted state goes to throwIfConnected. The
     * payload always comes from the action, not from the source state.
     */
    private fun reduce(
        current: ReaderState,
        action: Action.TransactionApproved
    ) = when (current) {
        is State.TransactionValidated -> when {
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
                )
            else -> current
        }
        is State.SignatureCollected -> when {
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = current.isDetachedFromReader
                )
            else -> current
        }
        is State.TransactionAuthFastContactlessApproved -> when {
            // The fast contactless path is the only one that sets isFastContactless. It also
            // forces isDetachedFromReader to false, because the source state carries no such flag.
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = false,
                    isFastContactless = true
                )
            else -> current
        }
        is State.TransactionAuthParseOnlineAuthEventDone -> when {
            current.transaction.id == action.id ->
                State.TransactionApproved(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = action.payload,
                    isDetachedFromReader = false
                )
            else -> current
        }
        else -> throwIfConnected(current, action)
    }

}
