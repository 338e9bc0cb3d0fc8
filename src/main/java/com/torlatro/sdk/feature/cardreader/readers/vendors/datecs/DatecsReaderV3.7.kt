/*
 * Translates every command sent to a Datecs reader into an internal Action value and hands it to
 * action. One dispatch point therefore serves connection, configuration, software update,
 * descriptor fetching and the whole payment flow: initialisation, gratuity, installments,
 * authorisation, validation, signature, card removal and on-reader messages.
 * DatecsReaderV3.command receives commands from many separate collaborators. It copies the fields
 * each one needs into the matching Action and, for the listed types, returns the Boolean that
 * action reports. Accessibility-mode commands are rejected with an exception, and any command type
 * not listed is wrapped whole in Action.Request.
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
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Takes a logger and a reader-state holder. Because it implements DatecsReader,
 * MultiTransportReader and ReaderWithSerialNumber, commands from the reader manager, configurator,
 * descriptor fetchers, software updater and payment components all arrive at the same command
 * method. A new command type introduced by any of those components needs its own branch in
 * command, or it silently takes the generic Action.Request path instead of a dedicated action.
 * Ordering and field mapping in that method are the main thing to keep consistent when adding or
 * changing commands.
 */
class DatecsReaderV3(
    private val logger: Log,
    private val state: State<ReaderState>,
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    
    /**
     * Works purely by runtime type: each branch copies selected properties from the command into a
     * new Action and passes it to action. Commands that carry no data become data-free actions,
     * for example CheckSleep, Connect, WakeUp, SetKeyIsNotValid, SetNotConfigured,
     * StopTransaction, UpdateRestart and UpdateReconnect. Some mappings reshape the input:
     * Disconnect ignores anything the caller supplies and always becomes
     * Action.Disconnect(ReaderDisconnectionReason.UnexpectedReaderState).
     * FastContactlessDeclinedOnHold, FinishOfflineAuth and OfflineParseOnlineAuthEvent take
     * command.transaction.id rather than a top-level id. RemoveCardCommand.ShowRemoveCardMessage
     * passes the whole command object instead of unpacking it.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields, so amounts, payloads,
        // signatures and encryption settings do not reach the log from here. The call sits before
        // the when, so every command is recorded, including the accessibility commands that end in
        // an AssertionError and unknown ones that go to Action.Request. A Gratuity Failed and an
        // Installment Failed both log as Failed, because simpleName drops the enclosing type.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        // Kotlin tests these is-branches from top to bottom and takes the first match, so order
        // matters. The else branch must stay last, or every command would fall into
        // Action.Request. A command class that implemented two of the listed types would be
        // handled by whichever branch appears first. The when is used as the return expression, so
        // every branch must yield a Boolean. The throwing branch compiles because throw has type
        // Nothing. Several groups carry an id, and later branches mostly refer to the transaction
        // by that id.
        return when (command) {
            is DatecsReaderCommand.CheckSleep -> action(Action.CheckSleep)
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(
                Action.Disconnect(
                    ReaderDisconnectionReason.UnexpectedReaderState
                )
            )
            is ReaderCommand.WakeUp -> action(Action.WakeUp)
            is DatecsReaderCommand.SendWakeupChain -> action(Action.SendWakeupChain(command.data))
            is DatecsReaderCommand.SetupEncryption -> action(Action.SetEncryption(command.encryption))
            is DatecsReaderCommand.SetKeyIsNotValid -> action(Action.SetKeyIsInvalid)
            
            is ReaderConfigurator.Command.Start -> action(
                Action.ConfigurationStart(
                    command.message,
                    command.context
                )
            )
            is ReaderConfigurator.Command.Batch -> action(
                Action.ConfigurationBatch(
                    command.commands,
                    command.context
                )
            )
            is ReaderConfigurator.Command.BatchResult -> action(
                Action.ConfigurationBatchResult(
                    command.results,
                    command.context
                )
            )
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport,
                    command.storeAndForwardSupport
                )
            )
            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(
                Action.UpdateDescriptorsBatch(
                    command.context,
                    command.commands
                )
            )
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(
                Action.UpdateDescriptorsFailed(
                    command.error,
                    command.message
                )
            )
            
            is TransactionReaderCommands.Start -> {
                // A transaction starts from the full transaction object only; later steps such as
                // Approved, Complete and Cancel identify it by command.id. A few later branches
                // send a whole transaction object again rather than an id: gratuity
                // SetGratuityValue, installment SetFinalAmount, TransactionPaymentMessagesManager
                // ContinueTransaction, and the fast-contactless and validation restarts. Keeping
                // ids and objects consistent between these paths is up to the components that
                // build the commands.
                action(Action.StartTransaction(command.transaction))
            }
            is TransactionReaderCommands.Approved -> {
                // This is the approval arriving through TransactionReaderCommands, forwarded as
                // the transaction id plus its payload. Approved payloads also travel through other
                // branches: TransactionAuthorizerReaderCommand.Batch carries both approved and
                // declined payloads, and the fast-contactless approve-on-hold and
                // completed-detached commands carry one each. Each of those produces its own
                // distinct Action, so changes to approval handling may need to cover all of these
                // entry points.
                action(Action.TransactionApproved(command.id, command.payload))
            }
            
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))
            
            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )
            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )
            is GratuityManager.Command.ShowAmountError -> action(
                Action.ShowTippingAmountError(
                    command.transactionId,
                    command.message,
                    command.error,
                    command.readerPrompt
                )
            )
            is GratuityManager.Command.CloseTippingAmountError -> action(
                Action.CloseTippingAmountError(
                    command.transactionId
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(
                Action.CancelGratuity(
                    command.transactionId,
                    command.reason
                )
            )
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))
            
            is InstallmentManager.Command.WaitForInstallment -> action(
                Action.WaitForInstallment(
                    command.id,
                    command.options,
                    command.message
                )
            )
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            
            
            is DatecsTransactionsInitializer.Command.RunCommand -> action(
                Action.InitTransaction(
                    command.command,
                    command.context
                )
            )
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response
                )
            )
            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            
            is TransactionAuthorizerReaderCommand.Failed -> action(
                Action.TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort
                )
            )
            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                    command.cachedOrderApiData
                )
            )
            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                Action.TransactionAuthorizerRunCommand(
                    command.id,
                    command.command
                )
            )
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                Action.TransactionAuthorizerFastContactLessRequest(
                    command.id
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                Action.TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                Action.TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                Action.TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                Action.TransactionAuthorizerFastContactlessFailed(
                    command.id,
                    command.reason
                )
            )
            is TransactionAuthorizerReaderCommand.FinishOfflineAuth -> action(
                Action.TransactionAuthorizerFinishOfflineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )
            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent -> action(
                Action.TransactionAuthorizerParseOfflineOnlineAuth(
                    command.transaction.id,
                    command.onlineAuthEvent
                )
            )
            
            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                Action.SetValidationFailed(
                    command.id,
                    command.reason
                )
            )
            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                Action.SetTransactionValidated(
                    command.id,
                    command.payload
                )
            )
            is TransactionValidatorStateReaderCommand.Restart -> action(
                Action.TransactionValidationRestart(
                    command.transaction,
                    command.failureReason
                )
            )
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))
            
            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                    command.readerPrompt
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(
                Action.TransactionSignatureCollected(
                    command.id,
                    command.signature
                )
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                Action.TransactionSignatureFailed(
                    command.transactionId,
                    command.reason
                )
            )
            
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                Action.ShowApprovedMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                Action.ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                Action.ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                    command.readerPrompt
                )
            )
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )
            
            is ManagerReaderCommand.SetReadyState -> action(
                Action.SetReady(
                    command.showIdle,
                    command.message,
                    command.readerPrompt
                )
            )
            is ManagerReaderCommand.SetWaitingAmount -> action(
                Action.SetWaitingForAmount(
                    command.message,
                    command.readerPrompt
                )
            )
            is ManagerReaderCommand.StopTransaction -> action(Action.StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message, command.readerPrompt))
            
            is DatecsSoftwareUpdater.Command.SetFailed -> action(Action.UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(Action.UpdateSetInProgress(command.commands, command.context))
            is DatecsSoftwareUpdater.Command.RunCommand -> action(Action.UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(Action.UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(Action.UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(Action.UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(Action.UpdateRebootTimeout)
            
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))
            
            is TransactionReaderCommands.RequestAccessibilityMode, is TransactionReaderCommands.ConfigureAccessibilityMode, is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> {
                // All three accessibility commands share this branch through comma-separated
                // conditions. It throws rather than returning false. The JVM AssertionError is an
                // Error, not an Exception, so callers that catch only Exception will not intercept
                // it. Because the branch sits above else, these commands can never reach
                // Action.Request. Accessibility support for this reader would need real actions in
                // place of this throw, not only a change to the message.
                throw AssertionError("Not supported by external readers")
            }
            else -> !action(Action.Request(command))
        }
    }

}
