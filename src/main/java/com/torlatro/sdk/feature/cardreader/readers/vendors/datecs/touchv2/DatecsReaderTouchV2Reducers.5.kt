package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Failing
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates.Rebooting
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.AttachedToTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.CancelGratuityRequested
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationCommunicationFinished
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationFailing
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationResult
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.ConfigurationStarting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Connecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Disconnecting
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchDescriptorsCanceled
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchUpdateDescriptorsBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.FetchingBatteryStats
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.GratuityErrorMessageShown
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.HasFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Invalid
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.NotConfigured
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.Ready
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.SignatureCollected
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionApproved
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionCompletedDetachedFromReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionDeclined
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidated
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.TransactionValidating
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateApplying
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateBatching
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.UpdateStarted
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher
import java.io.IOException

class DatecsReaderTouchV2Reducers(private val logger: Log) {

    /**
     * A transport drop while Rebooting is treated as part of applying the update, so it moves to
     * UpdateApplying instead of Disconnected. The transaction states that follow keep all their
     * data and only set the trailing flag to true, so the payment can continue without the
     * transport. An approved transaction becomes TransactionCompletedDetachedFromReader, and any
     * other state ends in Disconnected.
     */
    private fun ReaderState.reduce(action: Action.TransportDisconnected): ReaderState =
        if (this is Rebooting)
            UpdateApplying(info, stats, configuration)
        else
            when (this) {
                is AttachedToTransport -> Connecting
                is TransactionValidating -> TransactionValidating(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    response,
                    true,
                    cachedOrderApiData,
                )

                is TransactionValidated -> TransactionValidated(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                    true,
                )

                is SignatureCollected -> SignatureCollected(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    merchantInfo,
                    payload,
                    signature,
                    true,
                )

                is TransactionApproved -> TransactionCompletedDetachedFromReader(
                    info,
                    stats,
                    configuration,
                    transaction,
                    transactionConfig,
                    payload,
                )
                else -> Disconnected()
            }

    /**
     * Repeated Disconnect actions return the same instance, so a disconnect already in progress is
     * not restarted.
     */
    private fun ReaderState.reduce(action: Action.Disconnect) =
        if (this is ReaderState.Disconnected || this is ReaderState.Disconnecting)
            this
        else
            Disconnecting()

    /**
     * This reducer only decides whether to send the command. It never changes the state.
     */
    private fun ReaderState.reduce(action: Action.Request): ReaderState {
        // Each command type is sent only in the state that expects it. Command types not listed
        // here are dropped without the log line that doSendIfInState writes. doSend can throw
        // IOException, and that exception leaves this reducer.
        when (action.command) {
            is ManagerReaderCommand.GetInfo -> doSendIfInState<ReaderState.Unknown>(action.command)
            is ReaderConfigurator.Command.BatchCommand -> doSendIfInState<ConfigurationBatch>(action.command)
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> doSendIfInState<FetchUpdateDescriptorsBatch>(action.command)
            is DatecsDescriptorsFetcherCommands.RunCommand -> doSendIfInState<FetchDescriptorsBatch>(action.command)
            else -> {}
        }
        return this
    }

    // Sends the command only while the reader is in state T; otherwise the command is dropped.
    @Throws(IOException::class)
    private inline fun <reified T : ReaderState> ReaderState.doSendIfInState(command: ReaderCommand) = if (this is T) doSend(command) else logger.d("Command: $command was dropped. Condition is not met.")

    /**
     * Disconnected and Rebooting are returned unchanged, so a timed-out command during a reboot
     * never starts a disconnect. Any other state goes to Disconnecting.
     */
    private fun ReaderState.reduce(action: Action.CommandTimeout) =
        when (this) {
            is ReaderState.Disconnected, is Rebooting -> this
            else -> Disconnecting()
        }

    /**
     * This is handled the same way as CommandTimeout. A command that could not be sent while
     * Rebooting leaves the state unchanged.
     */
    private fun ReaderState.reduce(action: Action.CommandNotSent) =
        when (this) {
            is ReaderState.Disconnected, is Rebooting -> this
            else -> Disconnecting()
        }

    /**
     * This applies from every state, including Disconnected and Rebooting.
     */
    private fun ReaderState.reduce(action: Action.InvalidTransport): ReaderState = Invalid

    private fun ReaderState.reduce(action: Action.ConfigurationStart) =
        when {
            // Configuration starts only from NotConfigured. A second ConfigurationStart while
            // configuration is already under way is ignored.
            this is NotConfigured -> ConfigurationStarting(info, action.message, action.context)
            else -> this
        }

    /**
     * A batch can start right after ConfigurationStarted or after a previous result, so batches
     * can be chained. Each batch starts with an empty result list.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationBatch) =
        when (this) {
            is ConfigurationStarted -> ConfigurationBatch(info, configurationContext, action.commands, listOf(), action.context)
            is ConfigurationResult -> ConfigurationBatch(info, configurationContext, action.commands, listOf(), action.context)

            else -> this
        }

    /**
     * A result is only accepted while a batch is pending.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationBatchResult) =
        when (this) {
            is ConfigurationBatch -> ConfigurationResult(info, configurationContext, action.result, action.context)
            else -> throwIfConnected(action)
        }

    /**
     * Finishing is only accepted once at least one batch result exists.
     */
    private fun ReaderState.reduce(action: Action.FinishConfigurationCommand) =
        when (this) {
            is ConfigurationResult -> ConfigurationCommunicationFinished(info, action.namedCommands, action.softwareUpdate, action.pinByPassSupport)
            else -> this
        }

    /**
     * ConfigurationStarting is not listed, so a failure reported in that state is ignored.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationFailed) =
        when (this) {
            is ConfigurationStarted -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationBatch -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationCommunicationFinished -> ConfigurationFailing(info, action.error, action.message)
            is ConfigurationResult -> ConfigurationFailing(info, action.error, action.message)
            else -> this
        }

    /**
     * When starting from ConfigurationStarted, the batches are skipped and the flow goes straight
     * to fetching update descriptors.
     */
    private fun ReaderState.reduce(action: Action.ConfigurationDone) =
        when (this) {
            is ConfigurationCommunicationFinished -> FetchUpdateDescriptors(info, action.configuration)
            is ConfigurationStarted -> FetchUpdateDescriptors(info, action.configuration)
            else -> this
        }

    /**
     * Returning to NotConfigured makes ConfigurationStart acceptable again.
     */
    private fun ReaderState.reduce(action: Action.SetNotConfiguredState) =
        when (this) {
            is ConfigurationFailed -> NotConfigured(info)
            else -> throwIfConnected(action)
        }

    private fun ReaderState.reduce(action: Action.UpdateDescriptorsBatch) =
        when (this) {
            is FetchUpdateDescriptors -> FetchUpdateDescriptorsBatch(info, configuration, action.commands, listOf(), action.context)
            else -> throwIfConnected(action)
        }

    /**
     * Done is accepted with or without a batch. The stats are rebuilt from the reported status.
     */
    private fun ReaderState.reduce(action: Action.UpdateDescriptorsDone) =
        when (this) {
            is FetchUpdateDescriptors -> FetchingBatteryStats(info, configuration, CardReaderStats.create(status = action.status))
            is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(info, configuration, CardReaderStats.create(status = action.status))
            else -> throwIfConnected(action)
        }

    /**
     * A descriptor fetch failure reuses the configuration failure path.
     */
    private fun ReaderState.reduce(action: Action.UpdateDescriptorsFailed) =
        when (this) {
            is FetchUpdateDescriptors -> ConfigurationFailing(info, action.error, action.message)
            is FetchUpdateDescriptorsBatch -> ConfigurationFailing(info, action.error, action.message)
            else -> throwIfConnected(action)
        }

    /**
     * UpdateBatching keeps its running command and only records the transaction, so a batch in
     * progress is not cut off. The other listed update states are abandoned in favour of the
     * transaction.
     */
    private fun ReaderState.reduce(action: Action.StartTransaction) =
        when (this) {
            is Ready -> TransactionStarted(info, stats, configuration, action.transaction)
            is WaitingForAmount -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateStarted -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateFailed -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateBatch -> TransactionStarted(info, stats, configuration, action.transaction)
            is UpdateBatching -> UpdateBatching(info, stats, configuration, command, action.transaction)
            else -> throwIfConnected(action)
        }

    private fun ReaderState.reduce(action: Action.DescriptorFetcherBatch) =
        when (this) {
            is HasFinalAmount -> FetchDescriptorsBatch(info, stats, configuration, transaction, action.commands, listOf())
            else -> throwIfConnected(action)
        }

    /**
     * The transaction is declined with a null second-to-last argument and the action's reason.
     */
    private fun ReaderState.reduce(action: Action.DescriptorFetcherFailed) =
        when (this) {
            is HasFinalAmount -> TransactionDeclined(info, stats, configuration, transaction, null, action.reason)
            else -> throwIfConnected(action)
        }

    /**
     * Descriptors that arrive after a cancel still decline the transaction. The reason stored in
     * FetchDescriptorsCanceled is used, not anything carried by the action.
     */
    private fun ReaderState.reduce(action: Action.SetHasDescriptors) =
        when (this) {
            is FetchDescriptorsCanceled -> TransactionDeclined(info, stats, configuration, transaction, null, reason)
            is FetchDescriptorsBatch -> HasDescriptors(info, stats, configuration, transaction, action.descriptors)
            else -> throwIfConnected(action)
        }

    /**
     * The request only acts on the transaction with the same id. A different transaction, or a
     * state that is not a transaction state, is returned unchanged. Declined, Failing and
     * Completed transactions absorb a late request.
     */
    private fun ReaderState.reduce(action: Action.RequestGratuity) =
       when (this) {
            is TransactionReaderStates ->
                if (transaction.id == action.transaction.id)
                    // Each WaitingForGratuity built here takes the next value from the state's
                    // sequence to number the reader command.
                    when (this) {
                        is TransactionStarted -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                        is GratuityErrorMessageShown -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            action.command.toCroneCommand(sequence.nextValue())
                        )
                        is TransactionDeclined, is Failing, is Completed -> this
                        else -> throwIfConnected(action)
                    }
                else
                    this
            else -> this
        }

    /**
     * This works the same as RequestGratuity, but no reader command is built, so the command slot
     * is null.
     */
    private fun ReaderState.reduce(action: Action.RequestInAppGratuity) =
        when (this) {
            is TransactionReaderStates ->
                if (transaction.id == action.transaction.id)
                    when (this) {
                        is TransactionStarted -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            null
                        )
                        is GratuityErrorMessageShown -> WaitingForGratuity(
                            info,
                            stats,
                            configuration,
                            action.transaction,
                            action.requestType,
                            action.maxPercentage,
                            action.allowCents,
                            null
                        )
                        is TransactionDeclined, is Failing, is Completed -> this
                        else -> throwIfConnected(action)
                    }
                else
                    this
            else -> this
        }

    /**
     * This compares against action.id, unlike the gratuity requests, which compare transaction
     * ids. It only declines from CancelGratuityRequested when the ids match.
     */
    private fun ReaderState.reduce(action: Action.CancelGratuity) =
        when (this) {
            is CancelGratuityRequested -> if (transaction.id == action.id) TransactionDeclined(info, stats, configuration, transaction, null, action.reason) else throwIfConnected(action)
            else -> throwIfConnected(action)
        }
}
