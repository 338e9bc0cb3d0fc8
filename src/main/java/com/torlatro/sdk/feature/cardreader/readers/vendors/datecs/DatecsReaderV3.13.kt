/*
 * Runs a card reader's payment flow as a state machine: each private reduce overload takes the
 * current ReaderState and one Action and returns the next state without mutating anything. Most
 * overloads act only when the current state is the expected kind and its transaction id equals the
 * action's id; otherwise they return current unchanged, so late or foreign actions are ignored.
 * The batch-done, on-hold and require-signature overloads check no id and hand any unexpected
 * state to throwIfConnected. States carry info, stats, configuration, transaction and
 * transactionConfig forward into each successor. Whenever a state is flagged isDetachedFromReader,
 * failures go to TransactionFailedDetachedFromReader instead of a decline or a restart.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.supportsCancelTxNoUI
import com.torlatro.sdk.feature.cardreader.readers.core.tlv.toOfflineReceiptData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCanceling
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCancelingNoUI
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionFailedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.GetCardStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetTransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetValidationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerBatchDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactLessRequest
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessAbort
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessApproveOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessDeclinedOnHold
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFastContactlessRestart
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFcCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerFinishOfflineAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionAuthorizerParseOfflineOnlineAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionRequireSignature
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionSignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionSignatureFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.TransactionValidationRestart

/**
 * Combines the Datecs reader contract with multi-transport and serial-number capabilities; the
 * transitions below are all keyed on the concrete State subtypes nested in DatecsReader.
 */
class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Holds the reader's current ReaderState; the reduce overloads never write it themselves, they
     * only compute a successor from the value they are given.
     */
    private val state: com.torlatro.sdk.commons.state.State<ReaderState> = state()

    /**
     * Maps an authorizer failure to a terminal or canceling state, choosing by state kind and then
     * by flags, with the first matching branch winning.
     */
    private fun reduce(current: ReaderState, failed: TransactionAuthorizerFailed) = when {
        // Only an authorizer state for the same transaction reacts; any other state, or a failure
        // for another transaction id, is returned untouched.
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            // Detachment is checked before isTxStopped, so a detached and stopped request still
            // ends as TransactionFailedDetachedFromReader. Example: attached, not stopped,
            // sendAbort false, reader supports cancel without UI, so the result is
            // TransactionCancelingNoUI.
            current is State.TransactionAuthFastContactlessRequestSent -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                // A request sent after the transaction was already stopped is declined directly
                // rather than canceled.
                current.isTxStopped -> TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason
                )
                // When the failure asks for an abort, this is the only canceling branch that
                // passes false in the sixth position and carries transactionConfig along; the
                // other canceling branches pass true and null.
                failed.sendAbort -> TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    false,
                    null,
                    current.transactionConfig
                )
                // supportsCancelTxNoUI decides from the reader info whether the UI-less canceling
                // state is used; the else branch falls back to the regular canceling state with
                // the same arguments.
                supportsCancelTxNoUI(current.info) -> TransactionCancelingNoUI(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null,
                    null,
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
            // An approval held on the reader cannot be canceled any more, so a failure here ends
            // in either a detached failure or a decline, never a canceling state.
            current is State.TransactionAuthFastContactlessApproveOnHold -> when {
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
                    failed.reason
                )
            }
            // Same rule as the on-hold state: an already approved fast-contactless transaction is
            // either failed as detached or declined.
            current is State.TransactionAuthFastContactlessApproved -> when {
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
                    failed.reason
                )
            }
            (current is State.TransactionAuthRequired && current.isTxStopped) || current is State.TransactionAuthCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            else -> when {
                // Any other authorizer state for this transaction is canceled. Arguments past the
                // seventh are left to their defaults here, unlike the fast-contactless request
                // branches, which pass them explicitly.
                supportsCancelTxNoUI(current.info) -> TransactionCancelingNoUI(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null
                )
                else -> TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    failed.reason,
                    true,
                    null,
                )
            }
        }
        else -> current
    }

    // Readers that are still attached end up with a plain decline.
    private fun reduce(current: ReaderState, failed: TransactionAuthorizerFastContactlessFailed) = when {
        // The inner when produces a state only for detached fast-contactless states; every null
        // result, including any authorizer state not listed, falls through the elvis to
        // TransactionDeclined. For example, a detached TransactionAuthFastContactlessRequestSent
        // is still declined, because it is not one of the three kinds checked.
        current is TransactionAuthorizerState && current.transaction.id == failed.id -> when {
            // A declined fast-contactless state that has lost the reader gets the detached
            // failure, keeping failed.reason.
            current is State.TransactionAuthFastContactlessDeclined -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            // Detached approve-on-hold states also become detached failures.
            current is State.TransactionAuthFastContactlessApproveOnHold -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            // Detached approved states also become detached failures.
            current is State.TransactionAuthFastContactlessApproved -> when {
                current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    failed.reason,
                )
                else -> null
            }
            else -> null
        } ?: TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason
        )
        else -> current
    }

    /**
     * Moves a batch or standby batch to BatchDone with no transaction id check, copying
     * cachedOrderApiData so it survives the transition.
     */
    private fun reduce(current: ReaderState, done: TransactionAuthorizerBatchDone) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            cachedOrderApiData = current.cachedOrderApiData,
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthBatchDone -> current
        else -> throwIfConnected(current, done)
    }

    /**
     * Starts the fast-contactless path only from TransactionAuthRequired for the same transaction.
     */
    private fun reduce(current: ReaderState, request: TransactionAuthorizerFastContactLessRequest) = when {
        // isTxStopped is copied over because the authorizer-failure reducer reads it on the new
        // state to choose decline over cancel.
        current is State.TransactionAuthRequired && current.transaction.id == request.id ->
            State.TransactionAuthFastContactlessRequestSent(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                isTxStopped = current.isTxStopped,
            )
        else -> current
    }

    /**
     * An abort only matters after finishing the fast-contactless transaction has failed; the
     * result is always the detached failure carrying abort.failureReason.
     */
    private fun reduce(current: ReaderState, abort: TransactionAuthorizerFastContactlessAbort) = when {
        current is TransactionAuthorizerState.FastContactlessFinishTxFailed && current.transaction.id == abort.id -> {
            TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                abort.failureReason,
            )
        }
        else -> current
    }

    /**
     * Handles completion reported after the reader is gone, which applies only when showing the
     * approved message failed.
     */
    private fun reduce(
        current: ReaderState,
        reader: TransactionAuthorizerFcCompletedDetachedFromReader
    ) = when {
        // The approved payload comes from the action, not from the current state, and becomes the
        // payload of TransactionCompletedDetachedFromReader.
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

    /**
     * Puts a batch or standby batch on hold as approved with no id check, storing the action's
     * approvedPayload and passing false as the last argument. Online PIN entry and an existing
     * approve-on-hold state are kept as they are; anything else goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, hold: TransactionAuthorizerFastContactlessApproveOnHold) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessApproveOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.approvedPayload,
            false
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthFastContactlessApproveOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * Mirror of the approve-on-hold reducer for declines: same source states, the declined payload
     * is stored, and the same states are tolerated or passed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, hold: TransactionAuthorizerFastContactlessDeclinedOnHold) = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false
        )
        is State.TransactionAuthBatchStandby -> State.TransactionAuthFastContactlessDeclinedOnHold(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            hold.declinedPayload,
            false
        )
        is State.OnlinePinEntrance -> current
        is State.TransactionAuthFastContactlessDeclinedOnHold -> current
        else -> throwIfConnected(current, hold)
    }

    /**
     * Restarts after a fast-contactless decline, matching on the id of the transaction carried by
     * the action.
     */
    private fun reduce(current: ReaderState, restart: TransactionAuthorizerFastContactlessRestart) = when {
        // The action's transaction replaces the current one on restart, so the restart can start
        // over with a different transaction object for the same id.
        current is State.TransactionAuthFastContactlessDeclined && current.transaction.id == restart.transaction.id ->
            when {
                // Without a reader there is nothing to restart on, so the restart reason becomes a
                // detached failure.
                current.isDetachedFromReader -> {
                    // An attached reader goes back to HasFinalAmount, which takes only info,
                    // stats, configuration and the transaction, so transactionConfig is dropped at
                    // this point.
                    TransactionFailedDetachedFromReader(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        restart.failureReason
                    )
                }
                else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
            }
        else -> current
    }

    /**
     * Begins finishing offline authorization from either the plain auth-required state or a sent
     * fast-contactless request for the same transaction.
     */
    private fun reduce(current: ReaderState, auth: TransactionAuthorizerFinishOfflineAuth) = when {
        // The onlineAuthEvent from the action is stored on the new state so a later step can use
        // it.
        current is State.TransactionAuthRequired && current.transaction.id == auth.id -> {
            State.TransactionAuthOfflineAuthFinishing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
            )
        }
        // Same result as the previous branch, so an offline finish can overtake a fast-contactless
        // request that is still pending.
        current is State.TransactionAuthFastContactlessRequestSent && current.transaction.id == auth.id -> {
            State.TransactionAuthOfflineAuthFinishing(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
            )
        }
        else -> current
    }

    /**
     * Parses the online authorization event once the offline transaction has completed for the
     * same id.
     */
    private fun reduce(current: ReaderState, auth: TransactionAuthorizerParseOfflineOnlineAuth) = when {
        current is State.TransactionOfflineTxCompleted && current.transaction.id == auth.id -> {
            // Expects the first element to exist and to be a ByteArray; an empty event makes the
            // index throw and any other element type makes the cast throw.
            val onlineAuthEvent: ByteArray = auth.onlineAuthEvent[0] as ByteArray
            // Both the raw event and the receipt data decoded from its first element are kept on
            // the new state.
            State.TransactionAuthParseOnlineAuthEventDone(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                auth.onlineAuthEvent,
                onlineAuthEvent.toOfflineReceiptData(),
            )
        }
        else -> current
    }

    /**
     * Marks validation as succeeded for the same transaction, attaching the validation payload
     * from the action.
     */
    private fun reduce(current: ReaderState, validated: SetTransactionValidated) = when {
        // isDetachedFromReader is carried over so later steps can still route a detached
        // transaction correctly.
        current is State.TransactionValidating && current.transaction.id == validated.id -> TransactionValidated(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            validated.payload,
            isDetachedFromReader = current.isDetachedFromReader,
        )
        else -> current
    }

    /**
     * Restart after validation follows the same rules as the fast-contactless restart, but it
     * starts from TransactionValidating.
     */
    private fun reduce(current: ReaderState, restart: TransactionValidationRestart) = when {
        // Matches on the id of the action's transaction, which then replaces the current one in
        // HasFinalAmount.
        current is State.TransactionValidating && current.transaction.id == restart.transaction.id -> when {
            // A detached validation cannot restart on the reader, so it fails with the restart's
            // failureReason.
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                restart.failureReason
            )
            else -> HasFinalAmount(current.info, current.stats, current.configuration, restart.transaction)
        }

        else -> current
    }

    /**
     * Enters signature collection from either a validated transaction or an approved
     * fast-contactless one, with no transaction id check; any other state is passed to
     * throwIfConnected.
     */
    private fun reduce(current: ReaderState, signature: TransactionRequireSignature) = when (current) {
        is State.TransactionValidated -> {
            // Merchant info, payload, message and reader prompt all come from the action, so
            // nothing from the validated state besides the common fields is carried over.
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
                signature.readerPrompt,
            )
        }
        is State.TransactionAuthFastContactlessApproved -> {
            // Same construction as the validated branch, so both approval paths reach an identical
            // signature-collecting state.
            State.SignatureCollecting(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                signature.merchantInfo,
                signature.payload,
                signature.message,
                signature.readerPrompt,
            )
        }
        else -> throwIfConnected(current, signature)
    }

    /**
     * Stores a collected signature for the matching transaction, keeping merchantInfo and payload
     * from the collecting state and adding the action's signature, with false as the last
     * argument.
     */
    private fun reduce(current: ReaderState, collected: TransactionSignatureCollected) = when {
        current is State.SignatureCollecting && current.transaction.id == collected.id -> State.SignatureCollected(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.merchantInfo,
            current.payload,
            collected.signature,
            false,
        )
        else -> current
    }

    /**
     * Any signature-collector state for the same transaction is declined on signature failure,
     * with no check for a detached reader.
     */
    private fun reduce(current: ReaderState, failed: TransactionSignatureFailed) = when {
        current is TransactionSignatureCollectorState && current.transaction.id == failed.id -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            failed.reason
        )
        else -> current
    }

    /**
     * Validation failure ends validation for the same transaction: detached readers get the
     * detached failure, attached ones a decline, both with failed.reason.
     */
    private fun reduce(current: ReaderState, failed: SetValidationFailed) = when {
        current is State.TransactionValidating && current.transaction.id == failed.id -> when {
            current.isDetachedFromReader -> TransactionFailedDetachedFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
            else -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                failed.reason
            )
        }
        else -> current
    }

    /**
     * Moves to waiting for card status only after the approved message has been shown for the same
     * transaction, matching on status.transactionId.
     */
    private fun reduce(current: ReaderState, status: GetCardStatus) = when {
        current is State.ApprovedMessageShown &&
            current.transaction.id == status.transactionId -> {
            // The approved payload from the shown-message state is carried into WaitingCardStatus.
            State.WaitingCardStatus(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        }
        else -> current
    }

}
