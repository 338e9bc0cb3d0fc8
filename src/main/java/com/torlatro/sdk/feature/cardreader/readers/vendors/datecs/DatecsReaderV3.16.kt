/*
 * Declares a reader class whose body holds only a sealed Action hierarchy of immutable message
 * types. The actions cover descriptor update and fetch batches, idle and amount prompts,
 * transaction start and initialisation, gratuity and installment handling, and authorisation
 * steps, including a fast contactless branch. Actions tied to one transaction carry either a UUID
 * id or a whole TransactionInfo. Most toString overrides print only the action name and that id,
 * so command lists, byte arrays and payloads never appear in string output.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

class DatecsReaderV3 : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Because Action is sealed, an exhaustive when over it must handle every subclass, so adding a
     * subclass breaks such a when until it gets a branch. None of the subclasses are data classes,
     * so equals is reference identity: two actions built with the same byte arrays or commands are
     * never equal.
     */
    sealed class Action {
        /**
         * Holds a list of already-built commands plus a context string, and neither appears in
         * toString.
         */
        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "UpdateDescriptorsBatch"
        }

        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
            override fun toString() = "UpdateDescriptorsDone"
        }

        /**
         * Pairs a configurator error with a free-text message, and the toString override hides
         * both.
         */
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
            override fun toString() = "UpdateDescriptorsFailed"
        }

        /**
         * SetReady and SetWaitingForAmount do not override toString, so they print the default
         * class name with an identity hash, and their message and prompt are left out.
         */
        class SetReady(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : Action()
        class SetWaitingForAmount(val message: String, val readerPrompt: ReaderPrompt) : Action()

        /**
         * Carries the full TransactionInfo, but only transaction.id reaches the string form.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "StartTransaction[${transaction.id}]"
        }

        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionApproved[${id}]"
        }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
            override fun toString() = "DescriptorFetcherBatch"
        }

        /**
         * Descriptors arrive as raw ByteArray values, and printing a ByteArray directly would show
         * only its identity, not its contents.
         */
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
            override fun toString() = "SetHasDescriptors"
        }

        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "DescriptorFetcherFailed"
        }

        /**
         * Carries a ParametrisedCommand.Builder rather than a built command, so whoever handles
         * this action still has to build it. The limits for the gratuity request travel alongside
         * it: maxPercentage as an Int and allowCents as a flag.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder,
        ) : Action() {
            override fun toString() = "RequestGratuity[${transaction.id}]"
        }

        /**
         * ShowGratuityErrorMessage and ShowTippingAmountError have identical fields, so a handler
         * tells them apart only by their type.
         */
        class ShowGratuityErrorMessage(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString() = "ShowGratuityErrorMessage[${id}]"
        }

        class ShowTippingAmountError(
            val id: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt,
        ) : Action() {
            override fun toString() = "ShowTippingAmountError[${id}]"
        }

        /**
         * Needs only the id, since closing the error display carries no other data.
         */
        class CloseTippingAmountError(val id: UUID) : Action() {
            override fun toString() = "CloseTippingAmountError[${id}]"
        }

        /**
         * CancelGratuity and FailGratuity share the same shape (id plus reason) and differ only in
         * type, so branches must match on the class itself.
         */
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "CancelGratuity[${id}]"
        }

        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailGratuity[${id}]"
        }

        class SetGratuityValue(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetGratuityValue[${transaction.id}]"
        }

        class SetFinalAmount(val transaction: TransactionInfo) : Action() {
            override fun toString() = "SetFinalAmount[${transaction.id}]"
        }

        /**
         * Carries the one chosen option, whereas WaitForInstallment carries the whole list on
         * offer.
         */
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
            override fun toString() = "SelectInstallment[${id}]"
        }

        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
        ) : Action() {
            override fun toString() = "WaitForInstallment[${id}]"
        }

        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "FailInstallment[${id}]"
        }

        /**
         * Unlike most transaction actions, this one has no id, so its toString is just the name.
         */
        class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
            override fun toString() = "InitTransaction"
        }
        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
            override fun toString() = "InitTransactionFailed"
        }

        /**
         * RequestAuth and RequestValidation have the same fields, including the reader response as
         * a list of byte arrays, and are distinguished only by type.
         */
        class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestAuth[${id}]"
        }

        class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
            override fun toString() = "RequestValidation[${id}]"
        }

        /**
         * Its toString leaves out transaction.id, unlike the other actions that carry a
         * TransactionInfo.
         */
        class UpdateTransaction(val transaction: TransactionInfo) : Action() {
            override fun toString() = "UpdateTransaction"
        }

        /**
         * The three payload fields default to null, so a batch may carry an approved payload, a
         * declined payload, cached order data, any mix of these, or none. Code that reads them
         * must handle null.
         */
        class TransactionAuthorizerBatch(
            val id: UUID,
            val commands: List<ParametrisedCommand>,
            val transactionConfig: TransactionConfig,
            val approvedPayload: TransactionApprovedPayload? = null,
            val declinedPayload: TransactionDeclinedPayload? = null,
            val cachedOrderApiData: CachedOrderApiData? = null,
        ) : Action() {
            override fun toString() = "TransactionAuthorizerBatch[${id}]"
        }

        class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerBatchDone[${id}]"
        }

        /**
         * Carries a single unbuilt command builder, in contrast to the built command list in
         * TransactionAuthorizerBatch.
         */
        class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
            override fun toString() = "TransactionAuthorizerRunCommand[${id}]"
        }

        /**
         * sendAbort defaults to false, so an abort flag is set only where a caller passes true
         * explicitly.
         */
        class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
            override fun toString() = "TransactionAuthorizerFailed[${id}]"
        }

        /**
         * From here on, the fast contactless actions carry an id together with either a payload or
         * a failure reason.
         */
        class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactLessRequest[${id}]"
        }

        /**
         * The approved and declined on-hold variants each carry exactly one non-null payload of
         * their own type.
         */
        class TransactionAuthorizerFastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[${id}]"
        }

        class TransactionAuthorizerFastContactlessDeclinedOnHold(val id: UUID, val declinedPayload: TransactionDeclinedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[${id}]"
        }

        /**
         * Restart is the only fast contactless action that carries the whole TransactionInfo
         * rather than just an id, and its toString still prints only transaction.id.
         */
        class TransactionAuthorizerFastContactlessRestart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessRestart[${transaction.id}]"
        }

        class TransactionAuthorizerFastContactlessAbort(val id: UUID, val failureReason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessAbort[${id}]"
        }

        /**
         * Carries an approved payload just like ApproveOnHold, and the two can be told apart only
         * by their type.
         */
        class TransactionAuthorizerFcCompletedDetachedFromReader(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
            override fun toString() = "TransactionAuthorizerFcCompletedDetachedFromReader[${id}]"
        }

        class TransactionAuthorizerFastContactlessFailed(val id: UUID, val reason: TransactionFailureReason) : Action() {
            override fun toString() = "TransactionAuthorizerFastContactlessFailed[${id}]"
        }

        /**
         * FinishOfflineAuth and ParseOfflineOnlineAuth both carry the online auth event as byte
         * arrays, and only the subclass tells a handler which step to take.
         */
        class TransactionAuthorizerFinishOfflineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
            override fun toString() = "TransactionAuthorizerFinishOfflineAuth[${id}]"
        }

        class TransactionAuthorizerParseOfflineOnlineAuth(val id: UUID, val onlineAuthEvent: List<ByteArray>) : Action() {
            override fun toString() = "TransactionAuthorizerParseOfflineOnlineAuth[${id}]"
        }
    }
}
