/*
 * Defines the vocabulary of a Datecs reader state machine. It is a sealed set of actions for
 * starting, authorizing, validating, signing and finishing a transaction, the fast-contactless
 * path, card removal and on-reader messages, and reader software updates. Each action carries only
 * the data its step needs, such as a transaction UUID, a TransactionConfig, reader responses or
 * approved and declined payloads. Every action overrides toString with a short label, so logs and
 * error messages show the action kind and id but never response bytes, signatures or payloads. Two
 * AssertionError types report an action or reader response that arrives in a state that does not
 * accept it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

/**
 * Implements DatecsReader; the body here holds only nested types, reached as DatecsReaderV1.Action
 * and the two error classes.
 */
class DatecsReaderV1 : DatecsReader {

    /**
     * Actions that drive the reader's state machine.
     */
    sealed class Action {
        /**
         * Unlike most actions it carries no transaction id, so its label is the bare name and
         * cannot tell which transaction failed to start.
         */
        class InitTransactionFailed(
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "InitTransactionFailed"
        }

        /**
         * Holds the raw reader responses as a list of byte arrays; the label prints only the id,
         * so the byte contents never reach a log line or an error message.
         */
        class RequestAuth(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestAuth[$id]"
        }

        /**
         * Has the same fields as RequestAuth, so only the class and label tell the two apart; a
         * when over Action must match on the type, not the fields.
         */
        class RequestValidation(
            val id: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Action() {
            override fun toString(): String = "RequestValidation[$id]"
        }

        class UpdateTransaction(
            val transaction: TransactionInfo,
        ) : Action() {
            override fun toString(): String = "UpdateTransaction"
        }

        /**
         * Both payloads default to null, so a batch may carry an approved payload, a declined
         * payload, both or neither; nothing here enforces that at most one is set.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatch[$id]"
        }

        class TransactionAuthorizerBatchDone(
            val id: UUID,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
        }

        /**
         * Takes a ParametrisedCommand.Builder rather than a built command, unlike
         * TransactionAuthorizerBatch, which holds finished ParametrisedCommand values.
         */
        class TransactionAuthorizerRunCommand(
            val id: UUID,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
        }

        /**
         * sendAbort defaults to false, so it is true only when the creator passes it explicitly.
         */
        class TransactionAuthorizerFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
            val sendAbort: Boolean = false,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFailed[$id]"
        }

        class TransactionAuthorizerFastContactLessRequest(
            val id: UUID,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
        }

        class TransactionAuthorizerFastContactlessApproveOnHold(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(
            val id: UUID,
            val declinedPayload: TransactionDeclinedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
        }

        /**
         * Carries the whole TransactionInfo instead of a UUID, and the label reads the id from
         * that transaction, so building this action needs the full transaction, not just its id.
         */
        class TransactionAuthorizerFastContactlessRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(
            val id: UUID,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessAbort[$id]"
        }

        class TransactionAuthorizerFcCompletedDetachedFromReader(
            val id: UUID,
            val approvedPayload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
        }

        class TransactionAuthorizerFastContactlessFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "SetTransactionValidated[$id]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "SetValidationFailed[$id]"
        }

        /**
         * Built like TransactionAuthorizerFastContactlessRestart: it holds the full
         * TransactionInfo and labels itself with that transaction's id.
         */
        class TransactionValidationRestart(
            val transaction: TransactionInfo,
            val failureReason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * The message, merchant info and approved payload stay out of the label; only the id is
         * printed.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString(): String = "TransactionRequireSignature[$id]"
        }

        /**
         * The Signature is left out of the label, so only the id appears when this action is
         * logged or named in an UnexpectedActionForState message.
         */
        class TransactionSignatureCollected(
            val id: UUID,
            val signature: Signature,
        ) : Action() {
            override fun toString(): String = "TransactionSignatureCollected[$id]"
        }

        class TransactionSignatureFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString(): String = "TransactionSignatureFailed[$id]"
        }

        /**
         * Names its id transactionId rather than id, as do the card and message actions below, so
         * code reading ids from actions must use the right property per class.
         */
        class GetCardStatus(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(
            val command: RemoveCardCommand.ShowRemoveCardMessage,
        ) : Action() {
            override fun toString(): String = "ShowRemoveCardMessage"
        }

        class RemoveCard(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(
            val transactionId: UUID,
            val message: String,
        ) : Action() {
            override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
        }

        class CompleteTransaction(
            val transactionId: UUID,
        ) : Action() {
            override fun toString(): String = "CompleteTransaction[$transactionId]"
        }

        /**
         * showFailureMessage defaults to true, so a cancel is marked to show its failure message
         * unless the creator passes false.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString(): String = "CancelTransaction[$transactionId]"
        }

        /**
         * A singleton with no transaction id, so it is compared by identity and its label cannot
         * say which transaction it refers to.
         */
        object StopTransaction : Action() {
            override fun toString(): String = "StopTransaction"
        }

        class SetUpdating(
            val message: String,
        ) : Action() {
            override fun toString(): String = "SetUpdating"
        }

        class UpdateRunCommand(
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "UpdateRunCommand"
        }

        /**
         * Pairs the built command list with the updater's UpdateContext; its label stays fixed, so
         * the commands and context never show in logs.
         */
        class UpdateSetInProgress(
            val commands: List<ParametrisedCommand>,
            val context: DatecsSoftwareUpdater.UpdateContext,
        ) : Action() {
            override fun toString(): String = "UpdateSetInProgress"
        }

        class UpdateSetFailed(
            val error: UpdateReaderError,
        ) : Action() {
            override fun toString(): String = "UpdateSetFailed"
        }

        /**
         * UpdateSetBatch, UpdateRestart, UpdateReconnect and UpdateRebootTimeout are objects with
         * no data, so a when can match each with a plain equality branch.
         */
        object UpdateSetBatch : Action() {
            override fun toString(): String = "UpdateSetBatch"
        }

        object UpdateRestart : Action() {
            override fun toString(): String = "UpdateRestart"
        }

        /**
         * Carries a command builder, like UpdateRunCommand, rather than a built command.
         */
        class UpdateSetRebooting(
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString(): String = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString(): String = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString(): String = "UpdateRebootTimeout"
        }
    }

    /**
     * Extends AssertionError, an Error rather than an Exception, so a catch of Exception does not
     * take it; its message uses the action's short label and the state's own toString.
     */
    class UnexpectedActionForState(
        current: ReaderState,
        action: Action,
    ) : AssertionError("Action $action is not supported in state $current")

    /**
     * Works like UnexpectedActionForState but for a CroneCommand received from the reader; the
     * message uses that command's toString.
     */
    class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand,
    ) : AssertionError("Command $response is not expected in state $current")

}
