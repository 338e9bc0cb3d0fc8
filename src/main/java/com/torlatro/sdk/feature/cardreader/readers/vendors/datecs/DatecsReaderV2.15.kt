package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

// Holds the sealed set of actions the reader state machine handles, plus the two
// errors raised when an action or a response does not fit the current state.
class DatecsReaderV2 : DatecsReader, MultiTransportReader {

	/**
	 * Sealed, so a `when` over Action can be exhaustive without an else branch. Adding a subclass
	 * makes every such `when` fail to compile until it handles the new case.
	 */
	sealed class Action {

		/**
		 * A plain class, not a data class, so equality is by identity. Two actions with the same
		 * id and contents are not equal.
		 */
		class RequestAuth(
			val id: UUID,
			val config: TransactionConfig,
			val response: List<ByteArray>
		) : Action() {
			/**
			 * Every toString prints only the action name and, where there is one, its id. Configs,
			 * byte responses, payloads, messages and signatures are never put into the text.
			 */
			override fun toString(): String = "RequestAuth[$id]"
		}

		class RequestValidation(
			val id: UUID,
			val config: TransactionConfig,
			val response: List<ByteArray>,
		) : Action() {
			override fun toString(): String = "RequestValidation[$id]"
		}

		class UpdateTransaction(
			val transaction: TransactionInfo
		) : Action() {
			override fun toString(): String = "UpdateTransaction"
		}

		/**
		 * The approved and declined payloads both default to null. A batch built with neither is
		 * valid as far as this type goes.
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
			val id: UUID
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerBatchDone[$id]"
		}

		class TransactionAuthorizerRunCommand(
			val id: UUID,
			val command: ParametrisedCommand.Builder
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerRunCommand[$id]"
		}

		/**
		 * sendAbort defaults to false, so a caller that omits it gets no abort.
		 */
		class TransactionAuthorizerFailed(
			val id: UUID,
			val reason: TransactionFailureReason,
			val sendAbort: Boolean = false
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFailed[$id]"
		}

		class TransactionAuthorizerFastContactLessRequest(
			val id: UUID
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFastContactLessRequest[$id]"
		}

		class TransactionAuthorizerFastContactlessApproveOnHold(
			val id: UUID,
			val approvedPayload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessApproveOnHold[$id]"
		}

		class TransactionAuthorizerFastContactlessDeclinedOnHold(
			val id: UUID,
			val declinedPayload: TransactionDeclinedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
		}

		/**
		 * Carries the whole TransactionInfo rather than only an id, so the restart has the full
		 * transaction to work from. The log text still shows only its id.
		 */
		class TransactionAuthorizerFastContactlessRestart(
			val transaction: TransactionInfo,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
		}

		class TransactionAuthorizerFastContactlessAbort(
			val id: UUID,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFastContactlessAbort[$id]"
		}

		class TransactionAuthorizerFcCompletedDetachedFromReader(
			val id: UUID,
			val approvedPayload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String =
				"TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
		}

		class TransactionAuthorizerFastContactlessFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionAuthorizerFastContactlessFailed[$id]"
		}

		class SetTransactionValidated(
			val id: UUID,
			val payload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String = "SetTransactionValidated[$id]"
		}

		class SetValidationFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "SetValidationFailed[$id]"
		}

		/**
		 * Same shape as the fast-contactless restart, applied to validation.
		 */
		class TransactionValidationRestart(
			val transaction: TransactionInfo,
			val failureReason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionValidationRestart[${transaction.id}]"
		}

		class TransactionRequireSignature(
			val id: UUID,
			val message: String,
			val merchantInfo: MerchantInfo,
			val payload: TransactionApprovedPayload
		) : Action() {
			override fun toString(): String = "TransactionRequireSignature[$id]"
		}

		class TransactionSignatureCollected(
			val id: UUID,
			val signature: Signature,
		) : Action() {
			override fun toString(): String = "TransactionSignatureCollected[$id]"
		}

		class TransactionSignatureFailed(
			val id: UUID,
			val reason: TransactionFailureReason
		) : Action() {
			override fun toString(): String = "TransactionSignatureFailed[$id]"
		}

		class GetCardStatus(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "GetCardStatus[$transactionId]"
		}

		class ShowRemoveCardMessage(
			val command: RemoveCardCommand.ShowRemoveCardMessage
		) : Action() {
			override fun toString(): String = "ShowRemoveCardMessage"
		}

		class RemoveCard(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "RemoveCard[$transactionId]"
		}

		class ShowApprovedMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowApprovedMessage[$transactionId]"
		}

		class SetApprovedMessageShown(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "SetApprovedMessageShown[$transactionId]"
		}

		class ShowThankYouMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowThankYouMessage[$transactionId]"
		}

		class ShowPaymentCanceledMessage(
			val transactionId: UUID,
			val message: String
		) : Action() {
			override fun toString(): String = "ShowPaymentCanceledMessage[$transactionId]"
		}

		class CompleteTransaction(
			val transactionId: UUID
		) : Action() {
			override fun toString(): String = "CompleteTransaction[$transactionId]"
		}

		/**
		 * showFailureMessage defaults to true, unlike sendAbort above. Callers must pass false to
		 * suppress the message.
		 */
		class CancelTransaction(
			val transactionId: UUID,
			val reason: TransactionFailureReason,
			val showFailureMessage: Boolean = true
		) : Action() {
			override fun toString(): String = "CancelTransaction[$transactionId]"
		}

		/**
		 * A single shared instance with no transaction id. It is not tied to any one transaction.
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
			val command: ParametrisedCommand.Builder
		) : Action() {
			override fun toString(): String = "UpdateRunCommand"
		}

		/**
		 * Holds the remaining commands together with the updater context, so later update steps
		 * can read both from the state.
		 */
		class UpdateSetInProgress(
			val commands: List<ParametrisedCommand>,
			val context: DatecsSoftwareUpdater.UpdateContext
		) : Action() {
			override fun toString(): String = "UpdateSetInProgress"
		}

		class UpdateSetFailed(
			val error: UpdateReaderError
		) : Action() {
			override fun toString(): String = "UpdateSetFailed"
		}

		/**
		 * The update objects carry no data. Each is one shared instance, so identity and equality
		 * checks give the same result.
		 */
		object UpdateSetBatch : Action() {
			override fun toString(): String = "UpdateSetBatch"
		}

		object UpdateRestart : Action() {
			override fun toString(): String = "UpdateRestart"
		}

		/**
		 * Keeps the command builder for the reboot so it is still available while the reader
		 * reconnects.
		 */
		class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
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
	 * Subclasses AssertionError, which is an Error, not an Exception. A `catch (e: Exception)`
	 * will not catch it.
	 */
	class UnexpectedActionForState(current: ReaderState, action: Action) :
		AssertionError("Action $action is not supported in state $current")

	/**
	 * Also an AssertionError. It is raised for a reader response that arrives in a state that does
	 * not expect it, and reports both in its message.
	 */
	class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
		AssertionError("Command $response is not expected in state $current")
}
