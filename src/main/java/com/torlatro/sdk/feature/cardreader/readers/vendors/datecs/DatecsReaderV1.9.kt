/*
 * Computes the Datecs reader's state transitions: each private reduce overload is an extension on
 * ReaderState that takes one action type and returns the next state, copying info, stats,
 * configuration and the transaction fields forward into the new state object. Most overloads
 * compare the state's transaction id with the action's id and return the receiver unchanged on a
 * mismatch, so an action for another transaction has no effect. States that an action does not
 * cover are either returned unchanged or passed to throwIfConnected. Reading the overloads in
 * order gives the payment path: validating, validated or declined, optional signature, approved,
 * approved message, card removal, thank-you message, completed, then StopTransaction moves to
 * FetchingBatteryStats.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*

/**
 * Reducers that turn the current reader state and an incoming action into the next reader state,
 * one overload per action.
 */
class DatecsReaderV1 : DatecsReader {
    // Holds the reader state in a commons State container; the reduce overloads below take the
    // current state as their receiver and return a new value instead of reading this field.
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>
    
    // Thrown by the CompleteTransaction reducer when an attached, approved transaction receives
    // that action; as an AssertionError it carries both the state and the action in its message.
    class UnexpectedActionForState(current: ReaderState, action: Action)
        : AssertionError("Action $action is not supported in state $current")
    
    // Card removal is accepted only after the card status, approved message or remove-card message
    // stage, and only for the same transaction id; every other state ignores it.
    private fun ReaderState.reduce(action: Action.RemoveCard): ReaderState = when (this) {
        is CardPresentStatus -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        is ApprovedMessageShown -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        is RemoveCardMessageShown -> if(transaction.id == action.transactionId) CardIsRemoved(info, stats, configuration, transaction, transactionConfig, payload) else this
        else -> this
    }
    
    // Carries isFastContactlessTx over from TransactionApproved, so a fast contactless approval
    // keeps that flag while its approved message is displayed.
    private fun ReaderState.reduce(action: Action.ShowApprovedMessage): ReaderState = when (this) {
        is TransactionApproved -> if(transaction.id == action.transactionId) DisplayApprovedMessage(info, stats, configuration, transaction, transactionConfig, payload, action.message, isFastContactlessTx = isFastContactlessTx) else this
        else -> this
    }
    
    // Accepts both the local ShowingApprovedMessage state and the shared
    // TransactionReaderStates.Approved state, so either path ends in ApprovedMessageShown.
    private fun ReaderState.reduce(action: Action.SetApprovedMessageShown): ReaderState = when (this) {
        is ShowingApprovedMessage -> if(transaction.id == action.transactionId) ApprovedMessageShown(info, stats, configuration, transaction, transactionConfig, payload) else this
        is TransactionReaderStates.Approved -> if(transaction.id == action.transactionId) ApprovedMessageShown(info, stats, configuration, transaction, transactionConfig, payload) else this
        else -> this
    }
    
    // Unlike most overloads, this one does not compare transaction ids. The merchant info, payload
    // and message all come from the action, and any state other than validated or fast contactless
    // approved goes to throwIfConnected.
    private fun ReaderState.reduce(action: Action.TransactionRequireSignature): ReaderState = when (this) {
        is TransactionValidated -> SignatureCollecting(info, stats, configuration, transaction, transactionConfig, action.merchantInfo, action.payload, action.message)
        is TransactionAuthFastContactlessApproved -> SignatureCollecting(info, stats, configuration, transaction, transactionConfig, action.merchantInfo, action.payload, action.message)
        else -> throwIfConnected(action)
    }
    
    // Always builds SignatureCollected with false as its last argument; a mismatched id leaves
    // collection running.
    private fun ReaderState.reduce(action: Action.TransactionSignatureCollected): ReaderState = when (this) {
        is SignatureCollecting -> if(transaction.id == action.id) SignatureCollected(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload, action.signature, false) else this
        else -> this
    }
    
    // Matches any state implementing TransactionSignatureCollectorState, so a signature failure at
    // any collection stage declines the transaction with the action's reason.
    private fun ReaderState.reduce(action: Action.TransactionSignatureFailed): ReaderState = when (this) {
        is TransactionSignatureCollectorState -> if(transaction.id == action.id) TransactionDeclined(info, stats, configuration, transaction, transactionConfig, action.reason) else this
        else -> this
    }
    
    // The state's isDetachedFromReader flag chooses the outcome: when true, the result is
    // TransactionFailedDetachedFromReader, and when false it is an ordinary TransactionDeclined,
    // both with the action's reason.
    private fun ReaderState.reduce(action: Action.SetValidationFailed): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.id) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, action.reason) else TransactionDeclined(info, stats, configuration, transaction, transactionConfig, action.reason) } else this
        else -> this
    }
    
    // Keeps isDetachedFromReader, which the Approved and CompleteTransaction reducers later read.
    private fun ReaderState.reduce(action: Action.SetTransactionValidated): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.id) TransactionValidated(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        else -> this
    }
    
    // Compares the id of the action's transaction object rather than a separate id. When attached,
    // it returns to HasFinalAmount with the action's transaction so validation can run again. When
    // detached, it fails with the action's failureReason.
    private fun ReaderState.reduce(action: Action.TransactionValidationRestart): ReaderState = when (this) {
        is TransactionValidating -> if(transaction.id == action.transaction.id) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionFailedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, action.failureReason) else HasFinalAmount(info, stats, configuration, action.transaction) } else this
        else -> this
    }
    
    // When showFailureMessage is true the canceled message is displayed first. Otherwise the
    // reducer moves directly to PaymentCanceledMessageShown, which CompleteTransaction also
    // accepts.
    private fun ReaderState.reduce(action: Action.ShowPaymentCanceledMessage): ReaderState = when (this) {
        is TransactionDeclined -> if(transaction.id == action.transactionId) showFailureMessage.let { showFailureMessageLocal -> if(showFailureMessageLocal) ShowingPaymentCanceledMessage(info, stats, configuration, transaction, reason, action.message)
else PaymentCanceledMessageShown(info, stats, configuration, transaction, reason) } else this
        else -> this
    }
    
    // A thank-you message follows only CardIsRemoved, so the card must be out before the payment
    // can finish through ThankYouMessageShown.
    private fun ReaderState.reduce(action: Action.ShowThankYouMessage): ReaderState = when (this) {
        is CardIsRemoved -> if(transaction.id == action.transactionId) ShowingThankYouMessage(info, stats, configuration, transaction, transactionConfig, payload, action.message) else this
        else -> this
    }
    
    // Approval is accepted from validated, signature-collected or fast contactless approved
    // states. Only the last one sets isFastContactlessTx to true, and any other state goes to
    // throwIfConnected.
    private fun ReaderState.reduce(action: Action.TransactionApproved): ReaderState = when(this) {
        is TransactionValidated -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        is SignatureCollected -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader) else this
        is TransactionAuthFastContactlessApproved -> if(transaction.id == action.id) TransactionApproved(info, stats, configuration, transaction, transactionConfig, action.payload, isDetachedFromReader, isFastContactlessTx = true) else this
        else -> throwIfConnected(action)
    }
    
    // The outer check applies only to transaction states with a matching id. The result depends on
    // the stage: early stages decline directly, PIN and signature stages move to their
    // canceled-by-app states, and initialized stages move to TransactionCanceling. Stages that are
    // busy with the reader are rebuilt as the same state with the action's reason attached, so the
    // cancel is recorded without leaving that stage.
    private fun ReaderState.reduce(action: Action.CancelTransaction): ReaderState = when (this) {
        is TransactionReaderStates -> if(transaction.id == action.transactionId) when (this) {
            is TransactionStarted -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = action.showFailureMessage)
            is ShowingWaitingForInstallmentMessage -> ShowingWaitingForInstallmentMessage(info, stats, configuration, transaction, options, message, action.reason)
            is WaitingForInstallment -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason)
            is WaitingForGratuity -> CancelGratuityRequested(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, action.reason)
            is ShowingGratuityErrorMessage -> ShowingGratuityErrorMessage(info, stats, configuration, transaction, requestType, maxPercentage, allowCents, error, message, action.reason)
            is GratuityErrorMessageShown -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            is FetchDescriptorsBatch -> FetchDescriptorsCanceled(info, stats, configuration, transaction, action.reason)
            is HasDescriptors -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            is TransactionFetchingCardState -> TransactionFetchingCardState(info, stats, configuration, transaction, descriptors, context, command, action.reason)
            is TransactionInitializing -> TransactionInitializing(info, stats, configuration, transaction, descriptors, context, command, action.reason)
            is TransactionInitialized -> TransactionCanceling(info, stats, configuration, transaction, action.reason, false)
            is TransactionMessageFromReader -> TransactionCanceling(info, stats, configuration, transaction, action.reason, false)
            is PinEntrance -> PinEntranceCanceledByApp(info, stats, configuration, transaction, digits, descriptors, context)
            is OnlinePinEntrance -> OnlinePinEntranceCanceledByApp(info, stats, configuration, transaction, digits, transactionConfig)
            is SignatureCollecting -> SignatureCanceled(info, stats, configuration, transaction, transactionConfig, merchantInfo, payload)
            is GratuityTypeNotSupported -> TransactionDeclined(info, stats, configuration, transaction, null, reason = action.reason, showFailureMessage = true)
            else -> this
        }
        else this
        else -> this
    }
    
    // Repeating the action while a switch is already under way returns the same state, so a
    // duplicate SetReady or SetWaitingForAmount during switching cannot restart it.
    private fun ReaderState.reduce(action: Action.SetReady): ReaderState = when (this) {
        is Configured -> SwitchingToReady(info, stats, configuration, action.message)
        is WaitingForAmount -> SwitchingToReady(info, stats, configuration, action.message)
        is SwitchingToReady -> this
        is SwitchingToWaitingForAmount -> this
        else -> throwIfConnected(action)
    }
    
    // Mirrors SetReady: the move starts from Configured or Ready, and a switch already in progress
    // is left unchanged.
    private fun ReaderState.reduce(action: Action.SetWaitingForAmount): ReaderState = when (this) {
        is Configured -> SwitchingToWaitingForAmount(info, stats, configuration, action.message)
        is Ready -> SwitchingToWaitingForAmount(info, stats, configuration, action.message)
        is SwitchingToReady -> this
        is SwitchingToWaitingForAmount -> this
        else -> throwIfConnected(action)
    }
    
    // Only a completed transaction can be stopped. It moves on to FetchingBatteryStats, and every
    // other state goes to throwIfConnected.
    private fun ReaderState.reduce(action: Action.StopTransaction): ReaderState = when (this) {
        is TransactionCompleted -> FetchingBatteryStats(info, configuration, stats)
        else -> throwIfConnected(action)
    }
    
    // An approved transaction completes here only when it is detached from the reader; an attached
    // one throws UnexpectedActionForState. Thank-you and canceled-message states complete
    // normally, and any other state or a mismatched id leaves the state unchanged.
    private fun ReaderState.reduce(action: Action.CompleteTransaction): ReaderState = when (this) {
        is ThankYouMessageShown -> if(transaction.id == action.transactionId) TransactionCompleted(info, stats, configuration, transaction) else this
        is PaymentCanceledMessageShown -> if(transaction.id == action.transactionId) TransactionCompleted(info, stats, configuration, transaction) else this
        is TransactionApproved -> if(transaction.id == action.transactionId) isDetachedFromReader.let { isDetachedFromReader -> if(isDetachedFromReader) TransactionCompletedDetachedFromReader(info, stats, configuration, transaction, transactionConfig, payload) else throw (UnexpectedActionForState(this, action)) } else this
        else -> this
    }
}
