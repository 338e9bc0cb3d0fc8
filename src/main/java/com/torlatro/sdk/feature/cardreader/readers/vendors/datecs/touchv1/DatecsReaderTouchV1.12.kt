/*
 * Declares the closed set of actions that step a card reader through transaction setup,
 * authorisation, validation, signature, card removal, on-screen messages, accessibility modes and
 * software update. Each case carries only the data its step needs, such as a transaction UUID, a
 * command builder, raw response bytes or a failure reason. Every case overrides toString with a
 * short label, usually with its id, so logs and error messages never print payloads, byte arrays
 * or signatures. The two error types build their message from the current ReaderState and the
 * action or reader response that does not fit it.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.Signature
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import java.util.UUID

// Action types the reader's state machine handles, and the errors raised for an
// action or a response that does not fit the current state.
class DatecsReaderTouchV1 : DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * Sealed, so the compiler knows every subclass. A when over Action with no else branch stops
     * compiling once a case is added here, which points to each place that must handle it.
     */
    sealed class Action {

        /**
         * Carries a command builder rather than a built command, plus a context string. toString
         * drops both, so the context never shows in logs.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString() = "InitTransaction"
        }

        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        class SelectExtApp(val id: UUID, val command: TransactionsInitializer.Command.SelectExtApp) : Action() {
            override fun toString() = "SelectExtApp"
        }

        /**
         * The response list holds raw reader replies as byte arrays. The label shows only the id,
         * so these bytes stay out of logs and out of UnexpectedActionForState messages.
         */
        class RequestAuth(val id:UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestAuth[$id]"
        }

        /**
         * Same fields as RequestAuth, so the two are told apart only by their type and label,
         * never by their data.
         */
        class RequestValidation(val id:UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestValidation[$id]"
        }

        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        /**
         * Both payloads and the cached order data default to null, so a batch can be built from
         * just id, commands and config. None of the optional values appear in the label.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[${id}]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[${id}]"
        }

        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[${id}]"
        }

        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[${id}]"
        }

        class SetTransactionValidated(
            val id: UUID,
            val payload: TransactionApprovedPayload
        ) : Action() {
            override fun toString() = "SetTransactionValidated[${id}]"
        }

        class SetValidationFailed(
            val id: UUID,
            val reason: TransactionFailureReason,
        ) : Action() {
            override fun toString() = "SetValidationFailed[${id}]"
        }

        /**
         * Unlike most cases it holds the whole TransactionInfo rather than a UUID, and its label
         * reads the id from it, for example TransactionValidationRestart[<uuid>].
         */
        class TransactionValidationRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionValidationRestart[${transaction.id}]"
        }

        /**
         * Bundles the prompt text, merchant details and approved payload into one action, so the
         * signature step receives all three together.
         */
        class TransactionRequireSignature(
            val id: UUID,
            val message: String,
            val merchantInfo: MerchantInfo,
            val payload: TransactionApprovedPayload,
        ) : Action() {
            override fun toString() = "TransactionRequireSignature[${id}]"
        }

        /**
         * The collected Signature travels in this action but is kept out of its label.
         */
        class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
            override fun toString() = "TransactionSignatureCollected[${id}]"
        }

        class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionSignatureFailed[$id]"
        }

        class GetCardStatus(val transactionId: UUID) : Action() {
            override fun toString() = "GetCardStatus[$transactionId]"
        }

        class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
            override fun toString() = "ShowRemoveCardMessage"
        }

        class RemoveCard(
            val transactionId: UUID
        ) : Action() {
            override fun toString() = "RemoveCard[$transactionId]"
        }

        class ShowApprovedMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowApprovedMessage[$transactionId]"
        }

        class SetApprovedMessageShown(val transactionId: UUID) : Action() {
            override fun toString() = "SetApprovedMessageShown[$transactionId]"
        }

        class ShowThankYouMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowThankYouMessage[$transactionId]"
        }

        class ShowPaymentCanceledMessage(val transactionId: UUID, val message: String) : Action() {
            override fun toString() = "ShowPaymentCanceledMessage[$transactionId]"
        }


        class CompleteTransaction(val transactionId: UUID) : Action() {
            override fun toString() = "CompleteTransaction[$transactionId]"
        }

        /**
         * showFailureMessage defaults to true, so a caller must pass false explicitly to cancel
         * with the flag cleared.
         */
        class CancelTransaction(
            val transactionId: UUID,
            val reason: TransactionFailureReason,
            val showFailureMessage: Boolean = true,
        ) : Action() {
            override fun toString() = "CancelTransaction[$transactionId]"
        }

        class RequestAccessibilityMode(val transactionId: UUID, val mode: AccessibilityModeType) : Action() {
            override fun toString() = "StartSelectingAccessibilityMode[$transactionId]"
        }

        /**
         * Carries both the chosen mode and its config, whereas RequestAccessibilityMode carries
         * only the mode.
         */
        class ConfigureAccessibilityMode(
            val transactionId: UUID,
            val mode: AccessibilityModeType,
            val modeConfig: AccessibilityModeConfig
        ) : Action() {
            override fun toString() = "ConfigureAccessibilityMode[$transactionId]"
        }

        class CancelAccessibilityModeConfiguration(val transactionId: UUID) : Action() {
            override fun toString() = "CancelAccessibilityModeConfiguration[$transactionId]"
        }

        /**
         * An object: one shared instance with no data, so every StopTransaction is the same value
         * and equality is identity.
         */
        object StopTransaction : Action() {
            override fun toString() = "StopTransaction"
        }

        class FailInstallment(
            val id: UUID,
            val reason: TransactionFailureReason
        ) : Action() {
            override fun toString() = "FailInstallment[$id]"
        }

        /**
         * This and the other update objects below carry no data, so whatever they act on has to
         * come from outside the action itself.
         */
        object UpdateRestart : Action() {
            override fun toString() = "UpdateRestart"
        }

        /**
         * The message string is not in the label, so logs show only SetUpdating.
         */
        class SetUpdating(val message: String) : Action() {
            override fun toString() = "SetUpdating"
        }

        class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateRunCommand"
        }

        /**
         * Holds commands that are already built, together with the updater's context.
         * UpdateRunCommand, by contrast, holds a single builder.
         */
        class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
            override fun toString() = "UpdateSetInProgress"
        }

        class UpdateSetFailed(val error: UpdateReaderError) : Action() {
            override fun toString() = "UpdateSetFailed"
        }

        object UpdateSetBatch : Action() {
            override fun toString() = "UpdateSetBatch"
        }

        /**
         * Carries the command builder to use for the reboot step, which toString leaves out.
         */
        class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "UpdateSetRebooting"
        }

        object UpdateReconnect : Action() {
            override fun toString() = "UpdateReconnect"
        }

        object UpdateRebootTimeout : Action() {
            override fun toString() = "UpdateRebootTimeout"
        }
    }

    /**
     * Extends AssertionError, an Error rather than an Exception, so catch blocks for Exception do
     * not stop it. The state and action are plain constructor parameters, not properties, so only
     * the message keeps them. An example message is "Action RemoveCard[<uuid>] is not supported in
     * state <state>".
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) : AssertionError("Action $action is not supported in state $current")

    /**
     * Same shape for a reader response: the CroneCommand and state go only into the message text,
     * using their toString, and are not kept as fields.
     */
    class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand,
    ) : AssertionError("Command $response is not expected in state $current")
}
