/*
 * Drives a Datecs touch reader by turning every incoming request into an Action and running it
 * through a reducer, then handing state transitions to a separate side-effects helper. Requests
 * arrive by two paths: command() maps SDK-level reader commands to Actions, and a transport
 * observer maps transport state changes to Actions. Both paths end in action(), which computes the
 * next ReaderState with the reducers and stores it in a MutableState. That state holder was
 * created with mutate, so old and new states reach the side effects. The reducer and side-effect
 * helpers both hold this reader, so they can call back into action, post, sendToTransport and the
 * observer attach and detach methods.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.SequenceNumberImpl
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Acts as the DatecsReader behind one named device. It owns the ReaderTouchV2Transport it talks
 * through and the EventsLoop used both for deferred actions and for delivering transport state.
 * The reader starts in DatecsReader.State.Initial unless a caller supplies another state, such as
 * when a test or a rebuild needs to resume from a known point.
 */
internal class DatecsReaderTouchV2(
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderTouchV2Transport,
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader {
    /**
     * Logs each command, action, state transition and transport state. This is what a maintainer
     * reads to follow the reducer's path.
     */
    private val logger = Log.DatecsReaderTouchV2
    /**
     * Exposed as internal so the reducer and side-effect helpers, which are built with this
     * reader, can use it. Each reader instance creates its own.
     */
    internal val sequence = SequenceNumberImpl()
    /**
     * The single source of truth for the reader's state, typed as the general ReaderState while
     * seeded with a DatecsReader.State. The second argument wires in mutate, whose signature takes
     * the old and the new state and forwards both to the side effects.
     */
    override val state: MutableState<ReaderState> = MutableState.create(initialState, ::mutate)

    /**
     * Pure mapping from the current state and an Action to the next state. Passing this lets the
     * reducers read reader members such as sequence and readerName.
     */
    private val reducers = DatecsReaderTouchV2Reducers(this)
    /**
     * Reacts to state transitions handed over by mutate. It gets this reader so it can send
     * transport commands, post follow-up actions and attach or detach the transport observer.
     */
    private val sideEffects = DatecsReaderTouchV2SideEffects(this)

    /**
     * Bridges transport state changes into reader Actions. It only has effect between
     * attachTransportObserver and detachTransportObserver, and its callbacks are delivered through
     * loop.
     */
    private val transportObserver = object : StateObserver<ReaderTouchV2Transport.State> {
        override fun onNext(transportState: ReaderTouchV2Transport.State) {
            logger.d("New transport state: $transportState")
            // Only terminal or data-bearing transport states become actions. Connecting,
            // Disconnecting, DroppingConnection and Sent are transitional and are ignored, so the
            // reducer never sees them. A Received state carries both the command that was sent and
            // the device's response, and both go into Action.Response so the reducer can pair the
            // reply with its request.
            when (transportState) {
                is ReaderTouchV2Transport.State.Ready -> action(Action.TransportReady)

                is ReaderTouchV2Transport.State.Disconnected -> action(Action.TransportDisconnected)

                is ReaderTouchV2Transport.State.Timeout -> action(Action.CommandTimeout)

                is ReaderTouchV2Transport.State.Received ->
                    action(Action.Response(transportState.command, transportState.response))

                is ReaderTouchV2Transport.State.Invalid -> action(Action.InvalidTransport)

                is ReaderTouchV2Transport.State.NotSent -> action(Action.CommandNotSent)

                is ReaderTouchV2Transport.State.Connecting, ReaderTouchV2Transport.State.Disconnecting,
                is ReaderTouchV2Transport.State.DroppingConnection, is ReaderTouchV2Transport.State.Sent -> Unit
            }
        }
    }

    /**
     * Read-only view of the constructor's private name, for the reducer and side-effect helpers.
     */
    internal val readerName
        get() = name

    /**
     * Entry point for every component that drives the reader: the manager, the configurator, the
     * update fetchers, the software updater and the payment flow managers. Each recognised command
     * type is unpacked into the matching Action with only the fields the reducer needs. For
     * example, GratuityManager.Command.RequestGratuity passes its transaction, request type, max
     * percentage, cents flag and nested command. Any command type not listed falls through to
     * Action.Request, which wraps the whole command. Adding a new command type therefore needs its
     * own branch here, or it is handled generically. The result comes from the state update
     * performed by action.
     */
    override fun command(command: ReaderCommand): Boolean {
        // Logging happens before dispatch, so even commands that the reducer ignores appear in the
        // log.
        logger.d("Command: $command")
        // The order of branches matters only where types overlap.
        // TransactionsInitializer.Command.SelectExtApp is matched by its general type, and it
        // passes the whole command rather than selected fields.
        return when (command) {
            is ManagerReaderCommand.Connect ->
                action(Action.Connect)

            is ManagerReaderCommand.Disconnect ->
                action(Action.Disconnect)

            is ReaderConfigurator.Command.SetNotConfigured ->
                action(Action.SetNotConfiguredState)

            is ReaderConfigurator.Command.Start ->
                action(Action.ConfigurationStart(command.message, command.context))

            is ReaderConfigurator.Command.Batch ->
                action(Action.ConfigurationBatch(command.commands, command.context))

            is ReaderConfigurator.Command.BatchResult ->
                action(Action.ConfigurationBatchResult(command.results, command.context))

            is ReaderConfigurator.Command.FinishCommunication ->
                action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))

            is ReaderConfigurator.Command.SetDone -> action(Action.ConfigurationDone(command.configuration))

            is ReaderConfigurator.Command.SetFailed ->
                action(Action.ConfigurationFailed(command.error, command.message))

            is DatecsUpdateDescriptorsFetcher.Command.Batch ->
                action(Action.UpdateDescriptorsBatch(command.context, command.commands))

            is DatecsUpdateDescriptorsFetcher.Command.Done ->
                action(Action.UpdateDescriptorsDone(command.status))

            is DatecsUpdateDescriptorsFetcher.Command.Failed ->
                action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start ->
                action(Action.StartTransaction(command.transaction))

            is TransactionReaderCommands.Approved ->
                action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch ->
                action(Action.DescriptorFetcherBatch(command.commands))

            is DatecsDescriptorsFetcherCommands.SetHasDescriptors ->
                action(Action.SetHasDescriptors(command.descriptors))

            is DatecsDescriptorsFetcherCommands.Failed ->
                action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity -> action(
                Action.RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command,
                ),
            )

            is GratuityManager.Command.RequestInAppGratuity -> action(
                Action.RequestInAppGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                ),
            )

            is GratuityManager.Command.SetGratuityValue -> action(Action.SetGratuityValue(command.transaction))

            is GratuityManager.Command.ShowErrorMessage ->
                action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error))

            is GratuityManager.Command.CancelGratuity ->
                action(Action.CancelGratuity(command.transactionId, command.reason))

            is GratuityManager.Command.Failed ->
                action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment ->
                action(Action.WaitForInstallment(command.id, command.options, command.message))

            is InstallmentManager.Command.SelectInstallment ->
                action(Action.SelectInstallment(command.id, command.option))

            is InstallmentManager.Command.SetFinalAmount ->
                action(Action.SetFinalAmount(command.transaction))

            is InstallmentManager.Command.Failed ->
                action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand ->
                action(Action.InitTransaction(command.command, command.context))

            is DatecsTransactionsInitializer.Command.RequestAuth ->
                action(Action.RequestAuth(command.transactionId, command.config, command.response))

            is DatecsTransactionsInitializer.Command.RequestValidation ->
                action(Action.RequestValidation(command.transactionId, command.config, command.response))

            is TransactionsInitializer.Command.SelectExtApp ->
                action(Action.SelectExtApp(command.transactionId, command))

            is DatecsTransactionsInitializer.Command.Failed ->
                action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed ->
                action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))

            is TransactionAuthorizerReaderCommand.Batch -> action(
                Action.TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                    command.cachedOrderApiData,
                ),
            )

            is TransactionAuthorizerReaderCommand.BatchDone ->
                action(Action.TransactionAuthorizerBatchDone(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessRequest ->
                action(Action.TransactionAuthorizerFastContactLessRequest(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold ->
                action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold ->
                action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessAbort ->
                action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader ->
                action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessRestart ->
                action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessFailed ->
                action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))

            is TransactionAuthorizerReaderCommand.FinishOfflineAuth ->
                action(Action.TransactionAuthorizerFinishOfflineAuth(command.transaction.id, command.onlineAuthEvent))

            is TransactionAuthorizerReaderCommand.OfflineParseOnlineAuthEvent ->
                action(Action.TransactionAuthorizerParseOfflineOnlineAuth(command.transaction.id, command.onlineAuthEvent))

            is TransactionAuthorizerReaderCommand.RunCommand ->
                action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is TransactionValidatorStateReaderCommand.SetValidated ->
                action(Action.SetTransactionValidated(command.id, command.payload))

            is TransactionValidatorStateReaderCommand.Failed ->
                action(Action.SetValidationFailed(command.id, command.reason))

            is TransactionValidatorStateReaderCommand.Restart ->
                action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.GetCardStatus ->
                action(Action.GetCardStatus(command.transactionId))

            is RemoveCardCommand.ShowRemoveCardMessage ->
                action(Action.ShowRemoveCardMessage(command))

            is RemoveCardCommand.SetCardIsRemoved ->
                action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature ->
                action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload))

            is TransactionReaderCommands.SignatureCollected ->
                action(Action.TransactionSignatureCollected(command.id, command.signature))

            is TransactionSignatureCollectorReaderCommand.Failed ->
                action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage ->
                action(Action.ShowApprovedMessage(command.transactionId, command.message))

            is TransactionApprovedMessageCommand.SetApprovedMessageShown ->
                action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage ->
                action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message))

            is ThankYouMessageCommand.ShowThankYouMessage ->
                action(Action.ShowThankYouMessage(command.transactionId, command.message))

            is TransactionReaderCommands.Complete ->
                action(Action.CompleteTransaction(command.id))

            is TransactionReaderCommands.Cancel ->
                action(Action.CancelTransaction(command.id, command.reason, command.showFailureMessage))

            is ManagerReaderCommand.SetReadyState ->
                action(Action.SetReady(command.message))

            is ManagerReaderCommand.SetWaitingAmount ->
                action(Action.SetWaitingForAmount(command.message))

            is ManagerReaderCommand.StopTransaction ->
                action(Action.StopTransaction)

            is ManagerReaderCommand.SetUpdating -> action(Action.SetUpdating(command.message))

            is DatecsSoftwareUpdater.Command.SetFailed ->
                action(Action.UpdateSetFailed(command.error))

            is DatecsSoftwareUpdater.Command.SetBatch ->
                action(Action.UpdateSetBatch)

            is DatecsSoftwareUpdater.Command.SetInProgress ->
                action(Action.UpdateSetInProgress(command.commands, command.context))

            is DatecsSoftwareUpdater.Command.RunCommand ->
                action(Action.UpdateRunCommand(command.command))

            is DatecsSoftwareUpdater.Command.SetRebooting ->
                action(Action.UpdateSetRebooting(command.command))

            is DatecsSoftwareUpdater.Command.Restart ->
                action(Action.UpdateRestart)

            is DatecsSoftwareUpdater.Command.Reconnect ->
                action(Action.UpdateReconnect)

            is DatecsSoftwareUpdater.Command.RebootTimeout ->
                action(Action.UpdateRebootTimeout)

            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(Action.UpdateTransaction(command.transaction))

            else -> !action(Action.Request(command))
        }
    }

    /**
     * Runs synchronously on the caller's thread. It reads the current state, reduces it with the
     * action, and stores the result through MutableState.update, whose return value becomes the
     * result of this method. Any side effects wired to the state holder follow from that update,
     * so calling action from inside a reducer or side effect re-enters this same path.
     */
    internal fun action(action: Action) = state.update {
        // Logs the previous state, the new state and the action that caused the change in a single
        // line. This gives a trace of every transition, including those where the reducer returns
        // the same state.
        reduce(it, action).also { state ->
            logger.d("State: $it -> $state. Action: $action")
        }
    }

    /**
     * Queues the action on loop instead of running it now. Use this when an action must not run
     * inside the current call stack, for example from a side effect that is still handling a
     * transition or from a callback that arrives on another thread.
     */
    internal fun post(action: Action) {
        // The lambda captures only the action, so state is read when the loop runs it, not when
        // post is called.
        loop.post { action(action) }
    }

    /**
     * Delegates to the reducers. It is kept as a reader method so action, and anything holding the
     * reader, can reduce without reaching into the helper.
     */
    internal fun reduce(current: ReaderState, action: Action) = reducers.reduce(current, action)

    /**
     * Given to the state holder when the state is created. It forwards the old and the new state
     * to the side effects, which decide what to send or post based on the difference.
     */
    internal fun mutate(old: ReaderState, new: ReaderState) = sideEffects.mutate(old, new)

    /**
     * The only path from the reader to the device. The side effects and reducers send commands
     * through here, and replies come back as Received states to transportObserver rather than as a
     * return value.
     */
    internal fun sendToTransport(command: ReaderTouchV2Transport.Command) {
        // Fire-and-forget. The outcome shows up later as Sent, NotSent, Timeout or Received on the
        // transport state.
        transport.command(command)
    }

    /**
     * Registers transportObserver on the transport state with loop as the delivery context. Until
     * this is called, transport changes such as Ready or Received produce no actions.
     */
    internal fun attachTransportObserver() = transport.state.addObserver(transportObserver, loop)

    /**
     * Stops transport states from reaching the reducer. After this, responses or disconnects from
     * the transport no longer change the reader state, so it must be paired with
     * attachTransportObserver.
     */
    internal fun detachTransportObserver() = transport.state.removeObserver(transportObserver)
}
