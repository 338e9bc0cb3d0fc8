package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState

/**
 * Each reduce overload maps one action onto the next reader state. Most compare the action's
 * transaction id with the current one and return the current state unchanged on a mismatch, so
 * actions for another transaction are ignored.
 */
internal class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    private val state: com.torlatro.sdk.commons.state.State<ReaderState>

    /**
     * Order matters here: a detached check always comes first, so a transaction that is no longer
     * tied to the reader never enters a canceling state. Among the rest, an already stopped
     * transaction is declined before sendAbort is looked at. Actions whose id does not match the
     * current transaction leave the state unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFailed): ReaderState = when {
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when (current) {
            is State.TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }

                // A stopped transaction is declined straight away, with no canceling step and so
                // no terminate command.
                current.isTxStopped -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                // sendAbort gives a canceling state with sendTerminateTx = false and keeps
                // transactionConfig.
                failed.sendAbort -> {
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        sendTerminateTx = false,
                        approvedPayload = null,
                        transactionConfig = current.transactionConfig,
                    )
                }
                else -> {
                    // Unlike the sendAbort branch, this one asks for a terminate command and drops
                    // transactionConfig to null, so nothing after this state can read the config.
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        sendTerminateTx = true,
                        approvedPayload = null,
                        transactionConfig = null,
                    )
                }
            }
            is State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
            }
            is State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                }
            }
            is State.TransactionAuthRequired -> {
                // This state has no sendAbort or detached branch. failed.sendAbort is ignored
                // here, and only isTxStopped decides between declining and canceling with a
                // terminate command.
                if (current.isTxStopped) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        reason = failed.reason,
                    )
                } else {
                    // transactionConfig is not passed here.
                    State.TransactionCanceling(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        reason = failed.reason,
                        sendTerminateTx = true,
                        approvedPayload = null,
                    )
                }
            }
            is State.TransactionAuthCanceled -> {
                // An authorization that is already canceled is only declined, since no further
                // cancel step is started.
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }

            else -> {
                // Any other authorizer state for this transaction cancels with a terminate
                // command.
                State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = failed.reason,
                    sendTerminateTx = true,
                    approvedPayload = null,
                )
            }
        }
        else -> {
            // Non-authorizer states, or a failure for another transaction id, are ignored.
            current
        }
    }

    /**
     * A fast contactless failure never cancels. Detached declined, approve-on-hold and approved
     * states end as failed-detached, and every other authorizer state with a matching id is
     * declined.
     */
    private fun reduce(current: ReaderState, failed: Action.TransactionAuthorizerFastContactlessFailed): ReaderState = when {
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            current is State.TransactionAuthFastContactlessDeclined && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            current is State.TransactionAuthFastContactlessApproveOnHold && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            current is State.TransactionAuthFastContactlessApproved && current.isDetachedFromReader -> {
                State.TransactionFailedDetachedFromReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
            else -> {
                State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = failed.reason,
                )
            }
        }
        else -> {
            current
        }
    }

    /**
     * There is no transaction id check here. Both batch states finish, and a repeated done while
     * already done, or during online PIN entry, is kept as is. Any other state goes to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, done: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthBatchDone(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthBatchDone(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
            )
        }
        is State.OnlinePinEntrance -> {
            // A batch-done arriving during online PIN entry does not interrupt it.
            current
        }
        is State.TransactionAuthBatchDone -> {
            current
        }
        else -> {
            throwIfConnected(current, done)
        }
    }

    /**
     * Only an authorization still waiting with the same id moves on. isTxStopped is carried
     * forward because the failure reducer branches on it from the request-sent state.
     */
    private fun reduce(current: ReaderState, request: Action.TransactionAuthorizerFastContactLessRequest): ReaderState = when (current) {
        is State.TransactionAuthRequired -> when {
            current.transaction.id == request.id -> {
                State.TransactionAuthFastContactlessRequestSent(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    isTxStopped = current.isTxStopped,
                )
            }
            else -> current
        }
        else -> current
    }

    private fun reduce(current: ReaderState, abort: Action.TransactionAuthorizerFastContactlessAbort): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessFinishTxFailed -> when {
            current.transaction.id == abort.id -> {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    abort.failureReason,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    private fun reduce(current: ReaderState, reader: Action.TransactionAuthorizerFcCompletedDetachedFromReader): ReaderState = when (current) {
        is TransactionAuthorizerState.FastContactlessDisplayApprovedMessageFailed -> when {
            current.transaction.id == reader.id -> {
                State.TransactionCompletedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    reader.approvedPayload,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Unlike most reducers here, the action's id is not checked. The on-hold state always starts
     * with isDetachedFromReader = false. A duplicate hold keeps the existing state, so its payload
     * is not replaced.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessApproveOnHold): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                approvedPayload = hold.approvedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessApproveOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                approvedPayload = hold.approvedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessApproveOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    /**
     * Same rules as the approve-on-hold reducer, holding a declined payload instead.
     */
    private fun reduce(current: ReaderState, hold: Action.TransactionAuthorizerFastContactlessDeclinedOnHold): ReaderState = when (current) {
        is State.TransactionAuthBatch -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = hold.declinedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.TransactionAuthBatchStandby -> {
            State.TransactionAuthFastContactlessDeclinedOnHold(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = hold.declinedPayload,
                isDetachedFromReader = false,
            )
        }
        is State.OnlinePinEntrance, is State.TransactionAuthFastContactlessDeclinedOnHold -> {
            current
        }
        else -> {
            throwIfConnected(current, hold)
        }
    }

    /**
     * A restart that is still attached to the reader returns to HasFinalAmount with the
     * transaction taken from the action, not the current one. transactionConfig is dropped. A
     * detached restart cannot be retried and fails with restart.failureReason.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionAuthorizerFastContactlessRestart): ReaderState = when (current) {
        is State.TransactionAuthFastContactlessDeclined -> when {
            current.transaction.id == restart.transaction.id -> when {
                !current.isDetachedFromReader -> {
                    State.HasFinalAmount(
                        current.info,
                        current.stats,
                        current.configuration,
                        restart.transaction,
                    )
                }
                else -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    private fun reduce(current: ReaderState, validated: Action.SetTransactionValidated): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == validated.id -> {
                // isDetachedFromReader is carried over, so later steps still know the transaction
                // lost its reader.
                State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    validated.payload,
                    current.isDetachedFromReader,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Same restart rule as the fast contactless decline: attached goes back to HasFinalAmount with
     * the action's transaction, and detached fails.
     */
    private fun reduce(current: ReaderState, restart: Action.TransactionValidationRestart): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == restart.transaction.id -> when {
                !current.isDetachedFromReader -> {
                    State.HasFinalAmount(
                        current.info,
                        current.stats,
                        current.configuration,
                        restart.transaction,
                    )
                }
                else -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * A signature can be required after validation or after a fast contactless approval. The
     * action's id is not compared. Any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, signature: Action.TransactionRequireSignature): ReaderState = when (current) {
        is State.TransactionValidated -> {
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
            )
        }
        is State.TransactionAuthFastContactlessApproved -> {
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
            )
        }
        else -> {
            throwIfConnected(current, signature)
        }
    }

    private fun reduce(current: ReaderState, collected: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is State.SignatureCollecting -> when {
            current.transaction.id == collected.id -> {
                // Collection starts with triedName = false. The merchant info and payload come
                // from the collecting state, not from the action.
                State.SignatureCollected(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.merchantInfo,
                    current.payload,
                    collected.signature,
                    triedName = false,
                )
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    private fun reduce(current: ReaderState, failed: Action.TransactionSignatureFailed): ReaderState = when {
        // Any signature-collector state of the matching transaction, not only SignatureCollecting,
        // is declined on failure.
        current is TransactionSignatureCollectorState && current.transaction.id == failed.id -> {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason,
            )
        }
        else -> {
            current
        }
    }

    /**
     * A validation failure for a detached transaction becomes failed-detached rather than
     * declined. Other ids or states leave the state unchanged.
     */
    private fun reduce(current: ReaderState, failed: Action.SetValidationFailed): ReaderState = when (current) {
        is State.TransactionValidating -> when {
            current.transaction.id == failed.id -> when {
                current.isDetachedFromReader -> {
                    State.TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason,
                    )
                }
                else -> {
                    State.TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        failed.reason,
                    )
                }
            }
            else -> {
                current
            }
        }
        else -> {
            current
        }
    }

    /**
     * Card status is only requested once the approved message has been shown for the same
     * transaction.
     */
    private fun reduce(current: ReaderState, status: Action.GetCardStatus): ReaderState = when (current) {
        is State.ApprovedMessageShown -> {
            when {
                current.transaction.id == status.transactionId -> {
                    State.WaitingCardStatus(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    private fun reduce(current: ReaderState, message: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> {
            when {
                // The transaction id is read from the command, and the command is stored so the
                // showing state can use it.
                current.transaction.id == message.command.transactionId -> {
                    State.ShowingRemoveCardMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                        command = message.command,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * A removal is accepted from three states: card present, approved message shown, and
     * remove-card message shown. Each requires the same transaction id. Elsewhere it is ignored.
     */
    private fun reduce(current: ReaderState, card: Action.RemoveCard): ReaderState = when (current) {
        is State.CardPresentStatus -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        is State.ApprovedMessageShown -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        is State.RemoveCardMessageShown -> {
            when {
                current.transaction.id == card.transactionId -> {
                    State.CardIsRemoved(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    private fun reduce(current: ReaderState, message: Action.ShowApprovedMessage): ReaderState = when (current) {
        is State.TransactionApproved -> {
            when {
                current.transaction.id == message.transactionId -> {
                    State.DisplayApprovedMessage(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = current.transactionConfig,
                        payload = current.payload,
                        message = message.message,
                        isFastContactlessApproved = current.isFastContactlessTx,
                    )
                }
                else -> {
                    current
                }
            }
        }
        else -> {
            current
        }
    }

    /**
     * The showing state is checked first. Otherwise any Approved state of the same transaction is
     * also marked as shown, so a shown notice can move past the showing step directly.
     */
    private fun reduce(current: ReaderState, shown: Action.SetApprovedMessageShown): ReaderState = when {
        current is State.ShowingApprovedMessage -> {
            if (current.transaction.id == shown.transactionId) {
                State.ApprovedMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    payload = current.payload,
                )
            } else {
                current
            }
        }
        else -> {
            // Non-approved states, and approved states for another id, are left unchanged.
            if (current is TransactionReaderStates.Approved) {
                when {
                    current.transaction.id == shown.transactionId -> {
                        State.ApprovedMessageShown(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            transactionConfig = current.transactionConfig,
                            payload = current.payload,
                        )
                    }
                    else -> {
                        current
                    }
                }
            } else {
                current
            }
        }
    }
}
