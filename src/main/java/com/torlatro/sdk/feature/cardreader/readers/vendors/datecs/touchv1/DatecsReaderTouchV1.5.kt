/*
 * Turns reader commands coming from many collaborators (the reader manager, configurator,
 * update-descriptor fetcher, transaction flow, gratuity and installment managers, signature
 * collector, message commands and software updater) into the matching Action values, and hands
 * each one to the inherited `action` function, whose Boolean result becomes the answer of
 * `command`. Data enters only through `command`. It is logged, matched by its runtime type, and
 * its fields are copied into the constructor of the chosen Action, sometimes along with the whole
 * command object. The class keeps no mutable state of its own, so the order of calls is whatever
 * order the callers of `command` use. The constructor supplies the accessibility modes as a
 * function and a logger for every command received.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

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
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * `modes` is a function rather than a list, so every read of the overridden property runs it again
 * and returns whatever list it produces at that moment. Nothing is cached at construction.
 * `logger` is used here only to write a debug line for each incoming command.
 */
class DatecsReaderTouchV1(
    override val modes: () -> List<AccessibilityModeType>,
    private val logger: Log
) : DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * Because this derives from AssertionError, which is a java.lang.Error and not an Exception, a
     * `catch (e: Exception)` block will not catch it; only a handler for Throwable or Error will.
     * The message is built from both the current state and the rejected action, for example
     * "Action Connect is not supported in state X".
     */
    class UnexpectedActionForState(current: ReaderState, action: Action) :
        AssertionError("Action $action is not supported in state $current")

    /**
     * This extension returns the receiver state unchanged when `isConnected` is false, so it can
     * sit inside an expression and pass the state straight on. When `isConnected` is true, it
     * throws UnexpectedActionForState, carrying that state and the given action. It evaluates
     * nothing beyond `isConnected`.
     */
    private fun ReaderState.throwIfConnected(action: Action) = if (isConnected) throw UnexpectedActionForState(this, action) else this

    // Maps each incoming reader command onto the matching state action; unknown commands are wrapped in a Request.
    override fun command(command: ReaderCommand): Boolean {
        // Every command is logged before it is matched, including commands that fall through to
        // the else branch. The debug log therefore shows all traffic, whether or not a dedicated
        // Action exists for it.
        logger.d("Command: $command")
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Action.Connect)
            is ManagerReaderCommand.Disconnect -> action(Action.Disconnect)

            is ReaderConfigurator.Command.SetNotConfigured -> action(Action.SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(Action.ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(Action.ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(Action.ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                Action.FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport
                )
            )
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

            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command
                )
            )
            is GratuityManager.Command.RequestInAppGratuity -> action(
                Action.RequestInAppGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents
                )
            )

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                Action.ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(Action.CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment -> action(Action.WaitForInstallment(command.id, command.options, command.message))
            is InstallmentManager.Command.SelectInstallment -> action(Action.SelectInstallment(command.id, command.option))
            is InstallmentManager.Command.SetFinalAmount -> action(Action.SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand -> action(Action.InitTransaction(command.command, command.context))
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
            is TransactionsInitializer.Command.SelectExtApp -> action(Action.SelectExtApp(command.transactionId, command))

            is DatecsTransactionsInitializer.Command.Failed -> action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed -> action(Action.TransactionAuthorizerFailed(command.id, command.reason))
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
            is TransactionAuthorizerReaderCommand.BatchDone -> action(Action.TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.RunCommand -> action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is TransactionValidatorStateReaderCommand.SetValidated -> action(Action.SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(Action.SetValidationFailed(command.id, command.reason))
            is TransactionValidatorStateReaderCommand.Restart -> action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.GetCardStatus -> action(Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature -> action(
                Action.TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(Action.TransactionSignatureCollected(command.id, command.signature))
            is TransactionSignatureCollectorReaderCommand.Failed -> action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(Action.ShowApprovedMessage(command.transactionId, command.message))
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))
            is ThankYouMessageCommand.ShowThankYouMessage -> action(Action.ShowThankYouMessage(command.transactionId, command.message))

            is TransactionReaderCommands.Complete -> action(Action.CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(
                Action.CancelTransaction(
                    command.id,
                    command.reason,
                    command.showFailureMessage
                )
            )
            is TransactionReaderCommands.RequestAccessibilityMode -> action(Action.RequestAccessibilityMode(command.id, command.type))
            is TransactionReaderCommands.ConfigureAccessibilityMode -> action(
                Action.ConfigureAccessibilityMode(
                    command.id,
                    command.type,
                    command.config
                )
            )
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> action(Action.CancelAccessibilityModeConfiguration(command.id))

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
            else -> action(Action.Request(command)).not()
        }
    }
}
