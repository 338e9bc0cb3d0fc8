/*
 * Turns each command that the card-reader layers send to a Datecs reader into one Action value and
 * passes it to action(), whose Boolean becomes the command's result. Commands arrive from the
 * connection manager, the configurator, the update-descriptor fetcher and software updater, and
 * the transaction flow: start, gratuity, installments, authorization, validation, card removal,
 * signature and on-screen messages. Each branch copies just the command fields its Action needs.
 * The class holds no state of its own beyond the logger and the ReaderState it exposes, and this
 * code imposes no call order.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * The logger is used only for the per-command debug line. The state object is supplied by whoever
 * builds the reader and is exposed as-is through the DatecsReader contract, so the builder keeps
 * ownership of that State instance and this class never reassigns it.
 */
class DatecsReaderV1 constructor(private val logger: Log, override val state: State<ReaderState>) : DatecsReader {

    /**
     * The result for every listed command type is exactly what action() returns for the mapped
     * Action, so this method adds no accept or reject logic of its own. For example,
     * ReaderConfigurator.Command.Start carrying message m and context c becomes
     * Action.ConfigurationStart(m, c), and the Boolean from that call is returned. Several
     * branches send a data-free Action: Connect, Disconnect, StopTransaction, UpdateSetBatch,
     * UpdateRestart, UpdateReconnect and UpdateRebootTimeout. ShowRemoveCardMessage forwards the
     * whole command object. FastContactlessDeclinedOnHold takes its id from
     * command.transaction.id, while the neighbouring authorizer branches read command.id directly.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Logging happens before dispatch, so every command appears in the debug log even when its
        // branch throws. This includes the accessibility-mode commands below, which record their
        // class name before the AssertionError.
        logger.d("Command: ${command.javaClass.simpleName}")
        // The is-checks run top to bottom and the first match wins. Moving a branch only changes
        // behaviour if one listed command type is a subtype of another. Because of the else
        // branch, the when compiles without listing every ReaderCommand. A new command type that
        // nobody maps therefore silently goes to the generic Request action instead of causing a
        // compile error, so a new mapping must be added above else. The three accessibility-mode
        // commands throw AssertionError rather than returning false, so a caller sending them to
        // this reader gets an exception, not a refusal.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity ->
                action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))

            is GratuityManager.Command.SetGratuityValue ->
                action(Action.SetGratuityValue(command.transaction))

            is GratuityManager.Command.ShowErrorMessage ->
                action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))

            is GratuityManager.Command.CancelGratuity ->
                action(Action.CancelGratuity(command.transactionId, command.reason))

            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment ->
                action(Action.WaitForInstallment(command.id, command.options, command.message))

            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(Action.RequestAuth(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(Action.RequestValidation(command.transactionId, command.config, command.response))
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))
            is TransactionAuthorizerReaderCommand.Batch -> action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(Action.TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature ->
                action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))

            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(Action.CancelTransaction(command.id, command.reason, command.showFailureMessage))
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            is ManagerReaderCommand.SetReadyState -> action(Action.SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(Action.SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            // Any other command is passed on as a generic request
            else -> !action(Action.Request(command))
        }
    }

}
