/*
 * Folds each response from a Datecs reader into the reader's state machine: the current
 * ReaderState and a CroneCommand response produce the next ReaderState. reduce first routes
 * responses by the kind of batch in progress, so configuration, descriptor-fetch, online-auth and
 * update batches see every response while they run. Outside a batch, invalid responses force
 * Disconnecting and valid ones are dispatched by numeric command code to per-command handlers.
 * Handlers return the same state instance when a response changes nothing, and throw
 * AssertionError subclasses when a response or action cannot occur in the current state.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager.MessageType.InsertCard
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager.MessageType.UseAnotherCard
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * The loop is used only by post to run actions later. The logger receives debug lines for invalid
 * and unknown commands.
 */
internal class DatecsReaderV1(
    private val loop: EventsLoop,
    private val logger: Log,
) : DatecsReader {

    /**
     * Extends AssertionError, so it is an Error and not an Exception: catch blocks written for
     * Exception will not catch it.
     */
    internal class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand,
    ) : AssertionError("Command $response is not expected in state $current")

    /**
     * Returns current unchanged so it can be used inline in a reducer expression. It throws
     * UnexpectedActionForState whenever isConnected reports the reader as connected.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (isConnected(current)) throw UnexpectedActionForState(current, action)
        return current;
    }

    /**
     * Action counterpart of UnexpectedResponseForState, built on AssertionError in the same way.
     */
    internal class UnexpectedActionForState(
        current: ReaderState,
        action: Action,
    ) : AssertionError("Action $action is not supported in state $current")

    /**
     * Accepts a response only when its sequence equals the sequence of the outstanding command. On
     * a mismatch the state is kept as is, so stray responses cannot advance the update.
     */
    private fun onUpdateBatchResponse(current: UpdateBatching, command: CroneCommand?, response: CroneCommand) =
        if (command?.sequence == response.sequence) {
            /**
             * Only an InProgress update can take a result. Any other update status in this state
             * throws, with both values in the message.
             */
            when (val currentStatus = current.stats.updateStatus) {
                is DatecsSoftwareUpdater.Status.InProgress -> {
                    // Appends this response's raw data to the collected results and keeps the
                    // commands and context. For example, two stored results plus this one gives a
                    // list of three.
                    val updateStatus = DatecsSoftwareUpdater.Status.InProgress(currentStatus.results + response.rawData(), currentStatus.commands, currentStatus.context)
                    val stats = current.stats.copy(updateStatus = updateStatus)

                    // After recording, the state leaves UpdateBatching. With no transaction in
                    // flight it becomes UpdateBatch; otherwise TransactionStarted resumes with the
                    // same transaction and the updated stats.
                    when (val transaction = current.transaction) {
                        null -> UpdateBatch(current.info, stats, current.configuration)
                        else -> TransactionStarted(
                            current.info,
                            stats,
                            current.configuration,
                            transaction,
                        )
                    }
                }
                else -> throw AssertionError("Not expected update state [$currentStatus] for current state [$current]")
            }
        } else {
            // Same instance returned, so callers see no state change for a non-matching sequence.
            current
        }

    /**
     * Queues the action on the loop instead of running it now, so it is handled after the current
     * reduction has returned.
     */
    private fun post(action: Action) = loop.post { action(action) }

    /**
     * Maps a completion response onto every state that can receive one. States already past
     * completion return themselves, and any state not listed throws UnexpectedResponseForState.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        // Only this branch and the next pass PaymentMethod.Chip to toPaymentMethod. The other
        // canceled-by-reader branches call it without an argument.
        current is TransactionInitialized -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        current is TransactionMessageFromReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        current is PinEntrance -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context
        )
        current is PinEntranceCanceledByReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        current is PinEntranceCanceledByApp -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // A completion that arrives while disconnecting is ignored.
        current is Disconnecting -> current
        current is TransactionConfirmedByReader -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // Before a transaction exists, a completion response sends the reader to Disconnecting.
        current is ConfigurationStarting -> Disconnecting()
        current is Unknown -> Disconnecting()
        current is TransactionInitializing -> TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        // Moves to validation with the transaction unchanged. The canceled-by-reader variant below
        // marks the transaction canceled first.
        current is OnlinePinEntrance -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            displayApprovedMessage = false,
        )
        current is OnlinePinEntranceCanceledByReader -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            displayApprovedMessage = false,
        )
        current is TransactionAuthBatchDone -> TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            displayApprovedMessage = false,
        )
        // Stays in TransactionCanceling but now stores the completion response alongside the
        // existing reason and failure-message flag.
        current is TransactionCanceling -> TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig,
        )
        // Once the cancel is done, the completion turns it into TransactionDeclined, carrying over
        // the reason and showFailureMessage.
        current is TransactionCanceled -> TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        current is TransactionValidating -> current
        current is TransactionValidated -> current
        current is SignatureCollecting -> current
        current is TransactionAuthFastContactlessRequestSent -> current
        current is TransactionAuthFastContactlessApproved -> current
        current is TransactionApproved -> current
        current is DisplayApprovedMessage -> current
        current is SignatureCollected -> current
        // Completion releases a held fast-contactless outcome: the approved payload and the
        // detached flag pass unchanged into the approved state.
        current is TransactionAuthFastContactlessApproveOnHold -> TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        // Same release for a held decline, using the declined payload.
        current is TransactionAuthFastContactlessDeclinedOnHold -> TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )
        // A status of 0 here throws. Any nonzero status cancels the auth and keeps the response in
        // TransactionAuthCanceled.
        current is TransactionAuthRequired -> when {
            response.status == 0 -> throw UnexpectedResponseForState(current, response)
            else -> TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        current is AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Responses with nonzero status are ignored. Only TransactionInitialized switches to showing
     * the UseAnotherCard message; other states are kept.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current is TransactionInitialized -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            UseAnotherCard,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already being shown, so an earlier
     * UseAnotherCard becomes InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand) = when {
        command.status != 0 -> current
        current is TransactionInitialized -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            InsertCard,
            current.descriptors,
            current.context,
        )
        current is TransactionMessageFromReader -> TransactionMessageFromReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            InsertCard,
            current.descriptors,
            current.context,
        )
        else -> current
    }

    /**
     * Branch order matters: the batch checks come before the validity check, so an invalid
     * response during a batch goes to that batch's handler instead of forcing Disconnecting. The
     * first matching branch wins if a state implements several of these types.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when {
        current is ConfigurationBatch -> onConfigurationResponse(current, response.request, response.response)
        current is FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(current, response.request, response.response)
        current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)
        // All three auth-batch phases share one handler, which receives the request together with
        // the response.
        current is TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
        current is TransactionAuthBatchStandby -> onOnlineAuthResponse(current, response.request, response.response)
        current is TransactionAuthBatchWaiting -> onOnlineAuthResponse(current, response.request, response.response)
        current is UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
        // Outside any batch, an invalid response drops the connection and logs it.
        !response.response.isValid -> Disconnecting().also {
            logger.d("Not valid command received: ${response.response}")
        }
        else -> when (response.response.command) {
            257 -> onDeviceInfo(current, response.response)
            258 -> onCardStatus(current, response.response)
            1025 -> onInitTransaction(current, response.response)
            1027 -> onTransactionCanceled(current, response.response)
            1154 -> onTransactionCompleted(current, response.response)
            1178 -> onPinEntranceStarted(current, response.response)
            1180 -> onPinEntranceCanceled(current, response.response)
            33171 -> onCardPresented(current, CardPresenceState.CardInserted)
            33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(current, response.response)
            33185 -> onTryOtherCard(current, response.response)
            33186 -> onTryOtherInterface(current, response.response)
            1029 -> onCaptureGratuity(current, response.response)
            1153 -> onOnlineAuthRequired(current, response.response)
            1155 -> onOnlinePinCompleted(current, response.response)
            1183 -> onPinDigitEntered(current, response.response)
            1281 -> onDisplayText(current, response.response)
            33172 -> onCardRemoved(current, response.response)
            // Both charge codes go to one handler and differ only in the isCharging flag.
            33431 -> onChargeStateChanged(current, isCharging = true)
            33432 -> onChargeStateChanged(current, isCharging = false)
            else -> {
                // Unknown commands are logged and leave the state untouched, so new reader
                // messages do not break the state machine.
                logger.d("Unknown command: ${response.response}")
                current
            }
        }
    }
}
