/*
 * Drives a card reader's payment transaction as a state machine. Each private reduce overload
 * takes the current ReaderState and one kind of Action, and returns the next state. Every
 * transition carries info, stats, configuration and transaction forward, and adds or drops
 * per-step data. The only state shared between calls is the injected sequence counter, which is
 * advanced whenever an outgoing command is built. An input that does not fit the current state
 * either returns the current state unchanged or goes to throwIfConnected, depending on the
 * overload.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.RemoveCardState
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerState
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * The sequence passed in here is the one source of sequence numbers for every command this reader
 * builds, so commands keep increasing numbers across transactions.
 */
internal class DatecsReaderTouchV1(
    private val sequence: SequenceNumberImpl,
) : DatecsReader, ReaderWithAccessibilitySupport {

    // Each reduce overload turns the current reader state and one incoming action into the next state.

    private fun reduce(current: ReaderState, action: Action.InitTransaction): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionFetchingCardState(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.descriptors,
            action.context,
            action.command.toCroneCommand(sequence.nextValue()),
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * The sequence number is taken only inside the matching branch, so a mismatched id or wrong
     * state does not use up a number. For example, a SelectExtApp for a transaction with a
     * different id consumes none and ends in throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.SelectExtApp): ReaderState = when (current) {
        is State.SelectPaymentApp -> if (current.transaction.id == action.id) {
            // The descriptors and the context of the selection state are kept, so later steps
            // still have them after the payment app is chosen.
            State.SelectingPaymentApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.command.toCroneCommand(sequence.nextValue()),
                current.descriptors,
                current.context,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * A request for a different transaction id, or one arriving in any state other than
     * TransactionConfirmedByReader, yields null and is handed to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.RequestAuth): ReaderState = when (current) {
        is State.TransactionConfirmedByReader -> if (current.transaction.id == action.id) {
            State.TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * A reader-side cancel still leads to online validation. The action's config and response
     * become the validation input, with isDetachedFromReader set to false.
     */
    private fun reduce(current: ReaderState, action: Action.RequestValidation): ReaderState = when (current) {
        is State.TransactionCanceledByReader -> if (current.transaction.id == action.id) {
            State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.config,
                action.response,
                isDetachedFromReader = false,
            )
        } else null

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Both a state that has descriptors and one whose initialization already failed collapse into
     * TransactionDeclined. The transaction config is null because no config was received at this
     * point.
     */
    private fun reduce(current: ReaderState, action: Action.InitTransactionFailed): ReaderState = when (current) {
        is State.HasDescriptors -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            action.reason,
        )

        is State.TransactionInitializationFailed -> State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            null,
            action.reason,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * Unlike most transitions here, an unmatched state or id returns current unchanged instead of
     * reaching throwIfConnected, so a stray batch request is ignored.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatch): ReaderState = when (current) {
        is State.TransactionAuthCanceled -> if (current.transaction.id == action.id) {
            State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                listOf(current.event.rawData()),
                isDetachedFromReader = false,
            )
        } else null

        is State.TransactionAuthRequired -> if (current.transaction.id == action.id) {
            // The batch starts with empty results and events. These lists are carried through the
            // waiting and standby states as commands run.
            State.TransactionAuthBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.transactionConfig,
                action.commands,
                results = emptyList(),
                events = emptyList(),
                action.approvedPayload,
                action.declinedPayload,
                action.cachedOrderApiData,
            )
        } else null

        else -> null
    } ?: current

    /**
     * There is no transaction id check. Any command request while a batch is active or on standby
     * moves to waiting, carrying the results, events and payloads collected so far.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerRunCommand): ReaderState = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchWaiting(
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

        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchWaiting(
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
     * Covers every TransactionAuthorizerState. An id mismatch or another state leaves the state
     * unchanged.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerFailed): ReaderState = when (current) {
        is TransactionAuthorizerState -> if (current.transaction.id == action.id) {
            // The && binds tighter than ||, so this reads as (AuthRequired and isTxStopped) or
            // AuthCanceled. In those cases the transaction is declined directly. Every other
            // authorizer state first cancels on the reader, with isFailedTx set to true.
            if (current is State.TransactionAuthRequired && current.isTxStopped || current is State.TransactionAuthCanceled) {
                State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            } else State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                action.reason,
                isFailedTx = true,
                null,
            )
        } else null

        else -> null
    } ?: current

    /**
     * A done signal that arrives again in TransactionAuthBatchDone, or during OnlinePinEntrance,
     * keeps the current state. Only other unmatched states go to throwIfConnected.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionAuthorizerBatchDone): ReaderState = when (current) {
        is State.TransactionAuthBatch -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        is State.TransactionAuthBatchStandby -> State.TransactionAuthBatchDone(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.declinedPayload,
            current.cachedOrderApiData,
        )

        is State.OnlinePinEntrance,
        is State.TransactionAuthBatchDone,
            -> current

        else -> null
    } ?: throwIfConnected(current, action)

    /**
     * Card status is queried only after the approved message has been shown. An unmatched action
     * keeps the current state.
     */
    private fun reduce(current: ReaderState, action: Action.GetCardStatus): ReaderState = when (current) {
        is State.ApprovedMessageShown -> if (current.transaction.id == action.transactionId) {
            State.WaitingCardStatus(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The id is read from the command itself, not from a separate field. The command is stored in
     * the new state so it can be sent to the reader.
     */
    private fun reduce(current: ReaderState, action: Action.ShowRemoveCardMessage): ReaderState = when (current) {
        is RemoveCardState.CardStatus -> if (current.transaction.id == action.command.transactionId) {
            State.ShowingRemoveCardMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.command,
            )
        } else null

        else -> null
    } ?: current

    /**
     * Card removal is accepted from three points in the approval flow: card present, approved
     * message shown, or remove-card message shown. Each one jumps straight to CardIsRemoved with
     * the same payload.
     */
    private fun reduce(current: ReaderState, action: Action.RemoveCard): ReaderState = when (current) {
        is State.CardPresentStatus -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is State.ApprovedMessageShown -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is State.RemoveCardMessageShown -> if (current.transaction.id == action.transactionId) {
            State.CardIsRemoved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This matches any Approved state, not one concrete class. The message is attached so it can
     * be shown on the reader.
     */
    private fun reduce(current: ReaderState, action: Action.ShowApprovedMessage): ReaderState = when (current) {
        is TransactionReaderStates.Approved -> if (current.transaction.id == action.transactionId) {
            State.DisplayApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.message,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The branches are tried in order, so ShowingApprovedMessage is checked before the broader
     * Approved type. Either way the result is ApprovedMessageShown, which lets the display step be
     * skipped.
     */
    private fun reduce(current: ReaderState, action: Action.SetApprovedMessageShown): ReaderState = when (current) {
        is State.ShowingApprovedMessage -> if (current.transaction.id == action.transactionId) {
            State.ApprovedMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        is TransactionReaderStates.Approved -> if (current.transaction.id == action.transactionId) {
            State.ApprovedMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This moves to signature collection only from TransactionValidated, with no transaction id
     * check. The merchant info, payload and message all come from the action.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionRequireSignature): ReaderState = when (current) {
        is State.TransactionValidated -> State.SignatureCollecting(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            action.merchantInfo,
            action.payload,
            action.message,
        )

        else -> throwIfConnected(current, action)
    }

    /**
     * The signature is stored with isSkipped set to false. A mismatched id keeps the collecting
     * state.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureCollected): ReaderState = when (current) {
        is State.SignatureCollecting -> if (current.transaction.id == action.id) {
            State.SignatureCollected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.merchantInfo,
                current.payload,
                action.signature,
                isSkipped = false,
            )
        } else null

        else -> null
    } ?: current

    /**
     * A failure at any point of signature collection for the same transaction declines it, keeping
     * the validated transaction config.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionSignatureFailed): ReaderState = when (current) {
        is TransactionSignatureCollectorState -> if (current.transaction.id == action.id) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                action.reason,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The failure outcome depends on the flag set when validation started.
     */
    private fun reduce(current: ReaderState, action: Action.SetValidationFailed): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.id) {
            // A detached validation cannot hand its result back to the reader, so it ends in
            // TransactionFailedDetachedFromReader instead of a reader decline.
            if (current.isDetachedFromReader) {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            } else {
                State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.reason,
                )
            }
        } else null

        else -> null
    } ?: current

    /**
     * The detached flag is copied forward so later steps know whether the reader is still
     * involved.
     */
    private fun reduce(current: ReaderState, action: Action.SetTransactionValidated): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.id) {
            State.TransactionValidated(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                action.payload,
                current.isDetachedFromReader,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The id is compared against action.transaction, and the new HasFinalAmount state is built
     * from action.transaction, not current.transaction. The transaction config is dropped, so the
     * flow restarts from the amount.
     */
    private fun reduce(current: ReaderState, action: Action.TransactionValidationRestart): ReaderState = when (current) {
        is State.TransactionValidating -> if (current.transaction.id == action.transaction.id) {
            // A detached validation cannot restart on the reader, so it fails with the action's
            // failureReason.
            if (current.isDetachedFromReader) {
                State.TransactionFailedDetachedFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    action.failureReason,
                )
            } else State.HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                action.transaction,
            )
        } else null

        else -> null
    } ?: current

    /**
     * This applies only to a declined transaction whose id matches. Other states or ids keep the
     * current state.
     */
    private fun reduce(current: ReaderState, action: Action.ShowPaymentCanceledMessage): ReaderState = when (current) {
        is State.TransactionDeclined -> if (current.transaction.id == action.transactionId) {
            // When showFailureMessage is false, the display step is skipped and the flow goes
            // straight to PaymentCanceledMessageShown. In that case the action's message is not
            // used.
            if (current.showFailureMessage) {
                State.ShowingPaymentCanceledMessage(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.reason,
                    action.message,
                )
            } else State.PaymentCanceledMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
            )
        } else null

        else -> null
    } ?: current

    /**
     * The thank-you message follows only after the card has been removed, and it keeps the
     * approved payload and transaction config.
     */
    private fun reduce(current: ReaderState, action: Action.ShowThankYouMessage): ReaderState = when (current) {
        is State.CardIsRemoved -> if (current.transaction.id == action.transactionId) {
            State.ShowingThankYouMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload,
                action.message,
            )
        } else null

        else -> null
    } ?: current
}
