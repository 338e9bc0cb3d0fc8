package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionInitialized
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionMessageFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateApplying
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateReconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

internal class DatecsReaderV2 : DatecsReader, MultiTransportReader {

    /**
     * A reboot timeout only matters while the reader is still in Rebooting, where it becomes
     * Disconnecting with reason Restarting. In any other state the timeout arrived after the
     * reboot was handled, so the state is returned unchanged.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateRebootTimeout): ReaderState =
        if (current is UpdateReaderStates.Rebooting) Disconnecting(ReaderDisconnectionReason.Restarting) else current
    /**
     * The transaction is replaced only in TransactionMessageFromReader. The new
     * TransactionInitialized keeps info, stats, configuration, descriptors and context from the
     * current state and takes only the transaction from the action. Every other state ignores the
     * action.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateTransaction): ReaderState = when {
        current is TransactionMessageFromReader -> TransactionInitialized(
            current.info,
            current.stats,
            current.configuration,
            action.transaction,
            current.descriptors,
            current.context
        )
        else -> current
    }
    /**
     * Only an Updating state can react to a reconnect. UpdateApplying becomes UpdateReconnecting,
     * which carries just info, stats and configuration. Other Updating states are passed to
     * throwIfConnected, and states that are not updating are returned as they are.
     */
    private fun reduce(current: ReaderState, action: Action.UpdateReconnect): ReaderState = when (current)  {
        is ReaderState.Updating -> when (current) {
            is UpdateApplying -> UpdateReconnecting(current.info, current.stats, current.configuration)
            else -> throwIfConnected(current, action)
        }
        else -> current
    }

    /**
     * Inputs to the reduce functions. Most toString overrides print only the action name, with at
     * most an id or disconnect reason. A logged action therefore never shows its byte arrays,
     * commands, messages or transaction details.
     */
    sealed class Action {
        object Connect : Action() { override fun toString() = "Connect" }
        object Connected : Action() { override fun toString() = "Connected" }

        /**
         * The toString leaves out cnData, so the received bytes stay out of logs.
         */
        class AwaitingRx(val cnData: ByteArray) : Action() { override fun toString() = "AwaitingRx" }

        object WakeUp : Action() { override fun toString() = "WakeUp" }
        class SendWakeupChain(val data : ByteArray) : Action() { override fun toString() = "SendWakeupChain" }
        /**
         * As a data class, two Disconnect actions are equal when their reasons are equal. The
         * toString override replaces the generated one that would list the fields.
         */
        data class Disconnect(val reason: ReaderDisconnectionReason) : Action() { override fun toString() = "Disconnect[Reason = $reason]" }
        data class DisconnectTransport(val reason: ReaderDisconnectionReason) : Action() { override fun toString() = "DisconnectTransport[Reason = $reason]" }
        /**
         * The toString leaves out the command, so the request contents stay out of logs.
         */
        class Request(val command: ReaderCommand) : Action() { override fun toString() = "Request" }
        class Response(val request: CroneCommand, val response: CroneCommand) : Action() { override fun toString() = "Response" }

        class SetEncryption(val encryption: ChannelEncryption) : Action() { override fun toString() = "SetEncryption" }
        object SetKeyIsInvalid : Action() { override fun toString() = "SetKeyIsInvalid" }

        object CommandTimeout : Action() { override fun toString() = "CommandTimeout" }
        object CommandNotSent : Action() { override fun toString() = "CommandNotSent" }
        object CheckSleep : Action() { override fun toString() = "CheckSleep" }
        class ConfigurationStart(val message: String, val context:  ReaderConfigurator.ConfigurationContext) : Action() { override fun toString() = "StartConfiguration" }
        class ConfigurationBatch(val commands: List<ParametrisedCommand>, val context: String) : Action() { override fun toString() = "ConfigurationBatch" }

        class ConfigurationBatchResult(val result: List<ByteArray>, val context: String) : Action() { override fun toString() = "ConfigurationBatchResult" }
        class FinishConfigurationCommand(val namedCommands: Map<String, NamedCommand>, val softwareUpdate: ReaderSoftwareUpdate, val pinByPassSupport: PinByPassSupported) : Action() { override fun toString() = "FinishConfigurationCommand" }

        class ConfigurationFailed(val error: ReaderConfigurator.Error, val message: String) : Action() { override fun toString() = "ConfigurationFailed" }
        class ConfigurationDone(val configuration: ReaderConfiguration) : Action() { override fun toString() = "ConfigurationDone" }
        object SetNotConfiguredState : Action() {  override fun toString() = "SetNotConfiguredState" }

        class UpdateDescriptorsBatch(val context: String, val commands: List<ParametrisedCommand>) : Action() { override fun toString() = "UpdateDescriptorsBatch" }
        class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() { override fun toString() = "UpdateDescriptorsDone" }
        class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() { override fun toString() = "UpdateDescriptorsFailed" }
        /**
         * This class has no toString override and is not a data class. It logs in the default
         * form, class name plus hash code, and the message is not shown.
         */
        class SetReady(val message: String) : Action()
        /**
         * Like SetReady, this class has no toString override and logs in the default form.
         */
        class SetWaitingForAmount(val message: String) : Action()


        /**
         * Only the transaction id is printed, not the amount or the other TransactionInfo fields.
         */
        class StartTransaction(val transaction: TransactionInfo) : Action() {   override fun toString() = "StartTransaction[${transaction.id}]" }
        class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {   override fun toString() = "TransactionApproved[$id]" }

        class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() { override fun toString() = "DescriptorFetcherBatch" }
        class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() { override fun toString() = "SetHasDescriptors" }
        class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() { override fun toString() = "DescriptorFetcherFailed" }

        /**
         * The toString shows only the transaction id. The gratuity limits and the command builder
         * are left out.
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Action() { override fun toString() = "RequestGratuity[${transaction.id}]" }
        class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError) : Action() { override fun toString() = "ShowGratuityErrorMessage[$id]" }
        class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "CancelGratuity[$id]" }
        class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "FailGratuity[$id]" }
        class SetGratuityValue(val transaction: TransactionInfo) : Action() {  override fun toString() = "SetGratuityValue[${transaction.id}]" }
        class SetFinalAmount(val transaction: TransactionInfo) : Action() {  override fun toString() = "SetFinalAmount[${transaction.id}]" }

        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() { override fun toString() = "SelectInstallment[$id]" }
        class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String) : Action() {  override fun toString() = "WaitForInstallment[$id]" }
        class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() { override fun toString() = "FailInstallment[$id]" }
        class InitTransaction(val command: ParametrisedCommand.Builder?, val context: String) : Action() { override fun toString() = "InitTransaction" }
        class InitTransactionFailed(val reason: TransactionFailureReason) : Action() { override fun toString() = "InitTransactionFailed" }
    }

}
