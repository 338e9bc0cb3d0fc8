/*
 * Defines every event and command value that can be passed around for one card reader connection,
 * grouped by transport, configuration, descriptor fetching, gratuity, installments, authorisation,
 * validation, signature, card removal and software update. Each case is either a data object, a
 * singleton whose generated toString returns its name, or a plain class that holds the inputs its
 * handler needs. The plain classes override toString to return a fixed label, sometimes with a
 * UUID or error. As a result, printing an Action never renders command lists, byte arrays,
 * payloads or configs. Because the hierarchy is sealed, a when over Action can be exhaustive, and
 * adding a case makes every such exhaustive when fail to compile until it handles the new case.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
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
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

import java.util.UUID

/**
 * Subclasses declared as plain classes compare by identity, so two separately built instances with
 * equal fields are never equal; only the data objects behave as values in equals and hashCode.
 */
internal sealed class Action {
    data object Connect : Action()
    data object TransportReady : Action()
    /**
     * Carries both the outgoing request and the reply, so the reply arrives already paired with
     * the command that produced it; toString prints neither command.
     */
    class Response(val request: CroneCommand?, val response: CroneCommand) : Action() {
        override fun toString() = "Response"
    }
    /**
     * Wraps a general ReaderCommand, whereas Response carries CroneCommand values on both sides.
     */
    class Request(val command: ReaderCommand) : Action() {
        override fun toString() = "Request"
    }
    data object CommandTimeout : Action()
    data object CommandNotSent : Action()
    data object TransportDisconnected : Action()
    data object InvalidTransport : Action()
    data object Disconnect : Action()

    /**
     * Here context is a ReaderConfigurator.ConfigurationContext object, while the configuration
     * batch actions below carry context as a plain String.
     */
    class ConfigurationStart(val message: String, val context: ReaderConfigurator.ConfigurationContext) : Action() {
        override fun toString() = "ConfigurationStart"
    }
    class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() {
        override fun toString() = "ConfigurationBatch"
    }
    /**
     * Entries in result are nullable ByteArray values, so each one must be null-checked before
     * use.
     */
    class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() {
        override fun toString() = "ConfigurationBatchResult"
    }
    /**
     * Map keys are unique, so each name resolves to at most one NamedCommand; the software update
     * and PIN bypass settings travel in the same action.
     */
    class FinishConfigurationCommand(
        val namedCommands: Map<String, NamedCommand>,
        val softwareUpdate: ReaderSoftwareUpdate,
        val pinByPassSupport: PinByPassSupported
    ) : Action() {
        override fun toString() = "FinishConfigurationCommand"
    }

    class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
        override fun toString() = "ConfigurationFailed"
    }
    class ConfigurationDone(val configuration: ReaderConfiguration) : Action() {
        override fun toString() = "ConfigurationDone"
    }
    data object SetNotConfiguredState : Action()

    /**
     * Parameters come in the order context then commands, the reverse of ConfigurationBatch, so
     * positional constructor calls cannot be copied between the two.
     */
    class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
        override fun toString() = "UpdateDescriptorsBatch"
    }
    class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
        override fun toString() = "UpdateDescriptorsDone"
    }
    class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
        /**
         * Unlike the other failure actions, toString appends the error, giving
         * "UpdateDescriptorsFailed [" plus the error's own toString plus "]".
         */
        override fun toString() = "UpdateDescriptorsFailed [$error]"
    }
    class SetReady(val message: String) : Action() {
        override fun toString() = "SetReady"
    }
    class SetWaitingForAmount(val message: String) : Action() {
        override fun toString() = "SetWaitingForAmount"
    }
    /**
     * toString shows only transaction.id, as in StartTransaction[<uuid>], and no other field of
     * TransactionInfo.
     */
    class StartTransaction(val transaction: TransactionInfo) : Action() {
        override fun toString() = "StartTransaction[${transaction.id}]"
    }
    class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
        override fun toString() = "TransactionApproved[$id]"
    }
    class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
        override fun toString() = "DescriptorFetcherBatch"
    }
    /**
     * Descriptor entries may be null, matching the List<ByteArray> shape of
     * ConfigurationBatchResult.
     */
    class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
        override fun toString() = "SetHasDescriptors"
    }
    class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
        override fun toString() = "DescriptorFetcherFailed"
    }
    /**
     * Holds an unbuilt ParametrisedCommand.Builder rather than a ParametrisedCommand.
     * RequestInAppGratuity carries the same gratuity settings without this builder.
     */
    class RequestGratuity(
        val transaction: TransactionInfo,
        val requestType: GratuityRequestType,
        val maxPercentage: Int,
        val allowCents: Boolean,
        val command: ParametrisedCommand.Builder
    ) : Action() {
        override fun toString() = "RequestGratuity[${transaction.id}]"
    }

    /**
     * Same transaction, request type, maximum percentage and cents flag as RequestGratuity, but
     * with no command builder attached.
     */
    class RequestInAppGratuity(val transaction: TransactionInfo, val requestType: GratuityRequestType, val maxPercentage: Int, val allowCents: Boolean) : Action() {
        override fun toString() = "RequestInAppGratuity[${transaction.id}]"
    }
    /**
     * Combines a display message with a typed GratuityValueError; toString includes only the id,
     * not the message or error.
     */
    class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() {
        override fun toString() = "ShowGratuityErrorMessage[$id]"
    }
    class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "CancelGratuity[$id]"
    }
    class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "FailGratuity[$id]"
    }
    class SetGratuityValue(val transaction: TransactionInfo) : Action() {
        override fun toString() = "SetGratuityValue[${transaction.id}]"
    }
    class SetFinalAmount(val transaction: TransactionInfo) : Action() {
        override fun toString() = "SetFinalAmount[${transaction.id}]"
    }
    class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
        override fun toString() = "SelectInstallment[$id]"
    }
    /**
     * The options list has no size constraint in its type, so an empty list can be built and
     * handlers must allow for it.
     */
    class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) : Action() {
        override fun toString() = "WaitForInstallment[$id]"
    }
    class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "FailInstallment[$id]"
    }
    /**
     * Carries a builder plus a String context label, and the same builder type appears in the
     * gratuity, update and authorizer run-command actions.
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
     * response is List<ByteArray> with non-null entries, unlike the List<ByteArray> results
     * elsewhere; RequestValidation has exactly the same fields.
     */
    class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
        override fun toString() = "RequestAuth[$id]"
    }
    class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
        override fun toString() = "RequestValidation[$id]"
    }
    class UpdateTransaction(val transaction: TransactionInfo) : Action() {
        override fun toString() = "UpdateTransaction"
    }

    /**
     * The approved payload, declined payload and cached order data all default to null. Any
     * combination can therefore be passed to the constructor, and a handler has to null-check each
     * one independently.
     */
    class TransactionAuthorizerBatch(
        val id: UUID,
        val commands: List<ParametrisedCommand>,
        val transactionConfig: TransactionConfig,
        val approvedPayload: TransactionApprovedPayload? = null,
        val declinedPayload: TransactionDeclinedPayload? = null,
        val cachedOrderApiData: CachedOrderApiData? = null
    ) : Action() {
        override fun toString() = "TransactionAuthorizerBatch[$id]"
    }

    class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
        override fun toString() = "TransactionAuthorizerBatchDone[$id]"
    }
    class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
        override fun toString() = "TransactionAuthorizerRunCommand[$id]"
    }

    /**
     * sendAbort defaults to false, so TransactionAuthorizerFailed(id, reason) carries false unless
     * the caller sets it explicitly.
     */
    class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
        override fun toString() = "TransactionAuthorizerFailed[$id]"
    }

    class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
    }
    /**
     * The approve-on-hold and declined-on-hold actions differ only in payload type,
     * TransactionApprovedPayload here and TransactionDeclinedPayload below.
     */
    class TransactionAuthorizerFastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
    }
    class TransactionAuthorizerFastContactlessDeclinedOnHold(val id: UUID, val declinedPayload: TransactionDeclinedPayload) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
    }
    /**
     * Unlike the neighbouring fast contactless actions keyed by UUID, this one carries the whole
     * TransactionInfo together with the failure reason, and toString still prints only
     * transaction.id.
     */
    class TransactionAuthorizerFastContactlessRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
    }
    class TransactionAuthorizerFastContactlessAbort(val id: UUID, val failureReason: TransactionFailureReason) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactlessAbort[$id]"
    }
    class TransactionAuthorizerFcCompletedDetachedFromReader(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
        override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[$id]"
    }
    class TransactionAuthorizerFastContactlessFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "TransactionAuthorizerFastContactlessFailed[$id]"
    }

    /**
     * onlineAuthEvent allows null entries; TransactionAuthorizerParseOfflineOnlineAuth below has
     * the same two fields.
     */
    class TransactionAuthorizerFinishOfflineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
        override fun toString() = "TransactionAuthorizerFinishOfflineAuth[$id]"
    }
    class TransactionAuthorizerParseOfflineOnlineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
        override fun toString() = "TransactionAuthorizerParseOfflineOnlineAuth[$id]"
    }

    class SetTransactionValidated(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
        override fun toString() = "SetTransactionValidated[$id]"
    }
    class SetValidationFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "SetValidationFailed[$id]"
    }

    /**
     * Same shape as TransactionAuthorizerFastContactlessRestart: a full TransactionInfo plus the
     * failure reason.
     */
    class TransactionValidationRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
        override fun toString() = "TransactionValidationRestart[${transaction.id}]"
    }

    /**
     * toString prints only the id and leaves out the message, merchantInfo and approved payload.
     */
    class TransactionRequireSignature(val id: UUID, val message: String, val merchantInfo: MerchantInfo, val payload: TransactionApprovedPayload) : Action() {
        override fun toString() = "TransactionRequireSignature[$id]"
    }
    class TransactionSignatureCollected(val id: UUID, val signature: Signature) : Action() {
        override fun toString() = "TransactionSignatureCollected[$id]"
    }
    class TransactionSignatureFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
        override fun toString() = "TransactionSignatureFailed[$id]"
    }

    /**
     * The card removal and message actions name their key transactionId, while the authorizer and
     * validation actions name it id.
     */
    class GetCardStatus(val transactionId: UUID) : Action() {
        override fun toString() = "GetCardStatus[$transactionId]"
    }
    class ShowRemoveCardMessage(val command: RemoveCardCommand.ShowRemoveCardMessage) : Action() {
        override fun toString() = "ShowRemoveCardMessage"
    }
    class RemoveCard(val transactionId: UUID) : Action() {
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
     * showFailureMessage defaults to true, so CancelTransaction(id, reason) carries true unless
     * the caller passes false.
     */
    class CancelTransaction(val transactionId: UUID, val reason: TransactionFailureReason, val showFailureMessage: Boolean = true) : Action() {
        override fun toString() = "CancelTransaction[$transactionId]"
    }

    /**
     * Unlike CancelTransaction, this carries no transaction id or reason and is a single shared
     * instance.
     */
    data object StopTransaction : Action()

    class SetUpdating(val message: String) : Action() {
        override fun toString() = "SetUpdating"
    }
    class UpdateRunCommand(val command: ParametrisedCommand.Builder) : Action() {
        override fun toString() = "UpdateRunCommand"
    }
    /**
     * Pairs a list of already built commands with the updater's UpdateContext, whereas
     * UpdateRunCommand and UpdateSetRebooting carry unbuilt builders.
     */
    class UpdateSetInProgress(val commands: List<ParametrisedCommand>, val context: DatecsSoftwareUpdater.UpdateContext) : Action() {
        override fun toString() = "UpdateSetInProgress"
    }
    class UpdateSetFailed(val error: UpdateReaderError) : Action() {
        override fun toString() = "UpdateSetFailed"
    }
    data object UpdateSetBatch : Action()
    data object UpdateRestart : Action()
    class UpdateSetRebooting(val command: ParametrisedCommand.Builder) : Action() {
        override fun toString() = "UpdateSetRebooting"
    }
    data object UpdateReconnect : Action()
    /**
     * UpdateSetBatch, UpdateRestart, UpdateReconnect and this object have no fields, so every use
     * shares one instance and toString returns the object name.
     */
    data object UpdateRebootTimeout : Action()
}
