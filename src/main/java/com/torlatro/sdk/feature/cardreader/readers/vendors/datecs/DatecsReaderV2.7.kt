package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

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
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * command() is only a translation layer: each incoming ReaderCommand becomes one Action handed to
 * action(), and no reader state is changed here.
 */
class DatecsReaderV2 :
    DatecsReader,
    MultiTransportReader {

    /**
     * One tagged logger per instance. Every command that passes through command() is logged under
     * it with its simple class name.
     */
    private val logger = Log.tag(TAG)

    /**
     * Starts as null and can only be written from inside this class. Callers must handle null
     * before any transport has been recorded.
     */
    override var previousActiveTransportType: TransportType? = null
        private set

    // Turns each incoming reader command into the matching Action; unknown commands go on as a plain Request
    override fun command(command: ReaderCommand): Boolean {
        // The log line runs before dispatch, so even commands that end in an AssertionError are
        // recorded.
        logger.d("Scheduling command ${command::class.java.simpleName}")
        // Branches are tested top to bottom, so a command that matches more than one listed type
        // goes to the first match. Moving a branch can change which Action a command becomes. Each
        // mapped branch returns action's Boolean unchanged. The final else returns the negation of
        // action's result for the wrapped Request, so unmatched commands report the opposite of
        // what action returned. The three accessibility-mode commands never reach that fallback.
        // They throw AssertionError instead, so sending one to this reader fails hard rather than
        // being scheduled. ManagerReaderCommand.Disconnect always becomes a Disconnect with
        // UnexpectedReaderState, whatever fields the incoming command carries. Payload fields are
        // forwarded as they are, with no checks here, so null or empty values reach the Action
        // unchanged. Adding a new command type without a branch silently routes it through
        // Action.Request.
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
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands, command.softwareUpdate, command.pinByPassSupport
                )
            )

            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(Action.ConfigurationFailed(command.error, command.message))
            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(Action.UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(Action.UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(Action.UpdateDescriptorsFailed(command.error, command.message))
            is TransactionReaderCommands.Start -> action(Action.StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(Action.TransactionApproved(command.id, command.payload))
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(Action.DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(Action.SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(Action.DescriptorFetcherFailed(command.reason))
            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId, command.message, command.error
                )
            )

            is GratuityManager.Command.CancelGratuity -> action(
                Action.CancelGratuity(
                    command.transactionId, command.reason
                )
            )

            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))
            is InstallmentManager.Command.WaitForInstallment -> action(
                Action.WaitForInstallment(command.id, command.options, command.message)
            )

            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))
            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                Action.RequestAuth(
                    command.transactionId, command.config, command.response
                )
            )

            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                Action.RequestValidation(
                    command.transactionId, command.config, command.response
                )
            )

            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))
            is TransactionAuthorizerReaderCommand.Failed -> action(
                Action.TransactionAuthorizerFailed(
                    command.id, command.reason, command.sendAbort
                )
            )

            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.RunCommand -> action(
                Action.TransactionAuthorizerRunCommand(
                    command.id, command.command
                )
            )

            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(
                Action.TransactionAuthorizerFastContactLessRequest(command.id)
            )

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                Action.TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id, command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id, command.declinedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                Action.TransactionAuthorizerFastContactlessAbort(
                    command.id, command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id, command.approvedPayload
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                Action.TransactionAuthorizerFastContactlessRestart(
                    command.transaction, command.failureReason
                )
            )

            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(
                Action.TransactionAuthorizerFastContactlessFailed(
                    command.id, command.reason
                )
            )

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.SetValidated -> action(
                Action.SetTransactionValidated(command.id, command.payload)
            )

            is TransactionValidatorStateReaderCommand.Restart -> action(
                Action.TransactionValidationRestart(command.transaction, command.failureReason)
            )

            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))
            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id, command.message, command.merchantInfo, command.payload
                )
            )

            is TransactionReaderCommands.SignatureCollected -> action(
                Action.TransactionSignatureCollected(
                    command.id, command.signature
                )
            )

            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                Action.TransactionSignatureFailed(command.transactionId, command.reason)
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                Action.ShowApprovedMessage(command.transactionId, command.message)
            )

            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                Action.ShowPaymentCanceledMessage(
                    command.transactionId, command.message
                )
            )

            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))
            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id, command.reason, command.showFailureMessage
                )
            )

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
            is TransactionReaderCommands.RequestAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.ConfigureAccessibilityMode -> throw AssertionError("Not supported by external readers")
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")
            else -> return !action(Action.Request(command))
        }
    }
}
