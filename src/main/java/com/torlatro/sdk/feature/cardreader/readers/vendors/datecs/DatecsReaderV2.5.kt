package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderTransportRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.Send
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.SendWithoutResponse
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DatecsReaderV2(
    private val readerTransportRepository: ReaderTransportRepository,
    private val loop: EventsLoop
) : DatecsReader, MultiTransportReader {

    /**
     * Must be assigned before any send or encryption call. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var serialNumber: String

    /**
     * Must be assigned before sendCommandToTransport runs, otherwise launching fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var scope: CoroutineScope

    private val readerCommandsMutex = Mutex()

    /**
     * These extend AssertionError, so they are Errors rather than Exceptions, and a catch of
     * Exception does not stop them.
     */
    class UnexpectedActionForState(
        current: ReaderState,
        action: Action
    ) : AssertionError("Action $action is not supported in state $current")

    class UnexpectedResponseForState(
        current: ReaderState,
        response: CroneCommand
    ) : AssertionError("Command $response is not expected in state $current")

    /**
     * Maps the reader's completion command onto the next state. Pre-validation states end as
     * TransactionCanceledByReader. Online PIN and auth-batch states move on to validation. States
     * past validation keep their current value. Any state not listed throws
     * UnexpectedResponseForState.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is State.TransactionInitialized -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context = current.context
            )

            is State.TransactionMessageFromReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntrance -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.PinEntranceCanceledByApp -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.Disconnecting -> current

            is State.TransactionConfirmedByReader -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.ConfigurationStarting,
            is State.Unknown -> State.Disconnecting(
                ReaderDisconnectionReason.UnexpectedReaderState
            )

            is State.TransactionInitializing -> State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                context = current.context
            )

            is State.OnlinePinEntrance -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.OnlinePinEntranceCanceledByReader -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.TransactionAuthBatchDone -> State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false
            )

            is State.TransactionCanceling -> State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response,
                current.transactionConfig
            )

            is State.TransactionCanceled -> State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )

            is State.TransactionValidating,
            is State.TransactionValidated,
            is State.TransactionAuthFastContactlessRequestSent,
            is State.TransactionAuthFastContactlessApproved,
            is State.TransactionApproved,
            is State.DisplayApprovedMessage,
            is State.SignatureCollecting,
            is State.SignatureCollected -> current

            is State.TransactionAuthFastContactlessApproveOnHold ->
                State.TransactionAuthFastContactlessApproved(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.approvedPayload,
                    current.isDetachedFromReader
                )

            is State.TransactionAuthFastContactlessDeclinedOnHold ->
                State.TransactionAuthFastContactlessDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.declinedPayload,
                    current.isDetachedFromReader
                )

            is State.TransactionAuthRequired -> when (response.status) {
                // Status 0 on a completion that arrives while authorization is still required is
                // treated as impossible and throws. Any other status cancels the authorization and
                // marks the transaction canceled.
                0 -> throw UnexpectedResponseForState(current, response)
                else -> State.TransactionAuthCanceled(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction.markCanceled(),
                    current.transactionConfig,
                    response
                )
            }

            is State.AttachedToTransport -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * A nonzero status leaves the state unchanged. Only TransactionInitialized switches to the
     * UseAnotherCard message; every other state ignores this command.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState {
        return when {
            // Checked before the state, so a failed command never changes any state.
            command.status != 0 -> current

            current is State.TransactionInitialized -> State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context
            )

            else -> current
        }
    }

    /**
     * TransactionInitialized and TransactionMessageFromReader both switch to the InsertCard
     * message, so an earlier reader message is replaced rather than kept.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState {
        return if (command.status == 0) {
            when (current) {
                is State.TransactionInitialized -> State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )

                is State.TransactionMessageFromReader -> State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )

                else -> current
            }
        } else {
            // A nonzero status is ignored in every state.
            current
        }
    }

    private fun onUpdateBatchResponse(
        current: State.UpdateBatching,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // A response whose sequence does not equal the sent command's sequence is ignored, and the
        // batch state stays as it is.
        return if (command?.sequence == response.sequence) {
            val status = current.stats.updateStatus

            // Each matching response's raw data is appended to the in-progress results, so they
            // accumulate in arrival order. Any status other than InProgress throws.
            val newUpdateStatus = when (status) {
                is DatecsSoftwareUpdater.Status.InProgress -> DatecsSoftwareUpdater.Status.InProgress(
                    status.results + response.rawData(),
                    status.commands,
                    status.context
                )

                else -> throw AssertionError("Not expected update status [$status] for current state [$current]")
            }

            val newStats = current.stats.copy(updateStatus = newUpdateStatus)

            // When a transaction is attached, the batch step returns to TransactionStarted.
            // Otherwise it continues as a plain UpdateBatch.
            if (current.transaction != null) {
                DatecsReader.State.TransactionStarted(
                    current.info,
                    newStats,
                    current.configuration,
                    current.transaction
                )
            } else {
                // No transaction is attached, so the batch stays in UpdateBatch with the updated
                // results.
                DatecsReader.State.UpdateBatch(
                    current.info,
                    newStats,
                    current.configuration
                )
            }
        } else {
            current
        }
    }

    /**
     * Actions from transport coroutines are handed to the events loop instead of being reduced on
     * the coroutine that produced them.
     */
    private fun post(action: Action) {
        loop.post { this@DatecsReaderV2.action(action) }
    }

    /**
     * Connect only takes effect from Initial or Disconnected. Calling it again in any other state,
     * such as after attaching, returns the state unchanged.
     */
    private fun reduce(current: ReaderState, connect: Action.Connect): ReaderState {
        return if (
            current is ReaderState.Initial ||
            current is ReaderState.Disconnected
        ) {
            DatecsReader.State.AttachedToTransport
        } else {
            current
        }
    }

    // Commands are serialized through the mutex so that only one is sent to the reader at a time.
    private fun sendCommandToTransport(command: CroneCommand, hasResponse: Boolean = true) {
        scope.launch {
            // The lock is held across the whole send and the wait for its result, so the next
            // queued command starts only after the previous one has resolved.
            readerCommandsMutex.withLock {
                if (hasResponse) {
                    // A null result, a send failure and a receive failure all become
                    // CommandNotSent. Only a timeout is reported separately, as CommandTimeout.
                    when (val response =
                        readerTransportRepository.sendCommand(serialNumber, command)) {
                        is Send.Successful -> post(
                            Action.Response(command, response.response)
                        )

                        is Send.SendFailed, null -> post(
                            Action.CommandNotSent
                        )

                        is Send.Timeout ->
                            post(Action.CommandTimeout)

                        is Send.ReceiveFailed ->
                            post(Action.CommandNotSent)
                    }
                } else {
                    // A successful fire-and-forget send posts nothing. Here a timeout is reported
                    // as CommandNotSent, not CommandTimeout.
                    when (readerTransportRepository.sendCommandWithoutResponse(
                        serialNumber,
                        command
                    )) {
                        is SendWithoutResponse.Successful -> Unit

                        is SendWithoutResponse.Failed, null -> post(
                            Action.CommandNotSent
                        )

                        is SendWithoutResponse.Timeout ->
                            post(Action.CommandNotSent)
                    }
                }
            }
        }
    }

    /**
     * Applies the encryption to this reader's transport, keyed by serialNumber, so the serial must
     * already be set.
     */
    private fun setTransportEncryption(encryption: ChannelEncryption) {
        readerTransportRepository.setEncryption(serialNumber, encryption)
    }

    /**
     * Guard for actions that are only valid while disconnected. It throws when connected and
     * otherwise returns the state unchanged.
     */
    private fun throwIfConnected(
        current: ReaderState,
        action: Action
    ): ReaderState {
        return when (isConnected(current)) {
            true -> throw UnexpectedActionForState(current, action)
            else -> current
        }
    }
}
