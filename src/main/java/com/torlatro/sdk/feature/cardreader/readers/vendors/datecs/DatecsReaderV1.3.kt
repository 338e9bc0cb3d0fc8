/*
 * Turns each response from a Datecs reader into the next immutable reader state, given the state
 * the reader is in when the response arrives. Each handler builds a new state object that carries
 * over info, stats, configuration and, where present, the transaction, so no mutable state is
 * shared between calls. A non-zero status on a display, PIN or authorization response usually
 * leads to Disconnecting. Descriptor batches accept only the response whose sequence matches the
 * command sent. A response that arrives in a state the handler does not expect either leaves the
 * state unchanged or throws UnexpectedResponseForState, depending on the handler.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

// Handlers that take the current reader state and a device response and return the next state,
// covering display, descriptor fetching, transaction initialization, authorization and PIN entry.
class DatecsReaderV1 : DatecsReader {

    /**
     * This extends AssertionError, which is an Error rather than an Exception, so a caller that
     * catches only Exception will not catch it; the message names both the response and the state
     * it arrived in.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError("Command $response is not expected in state $current")

    /**
     * Handles the reader's acknowledgement of a display-text command. Each transient state that
     * was waiting for text to appear ("Switching…", "Showing…", "Display…") moves to the state it
     * was heading for, copying every carried field unchanged.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        /**
         * Any non-zero status drops the connection, whatever the current state; the state-specific
         * mapping below runs only on success.
         */
        if (command.status != 0) {
            return State.Disconnecting()
        }
        /**
         * States not listed below are returned as they are, so an acknowledgement that arrives
         * late or twice has no effect.
         */
        return when (current) {
            is ConfigurationStarting -> State.ConfigurationStarted(current.info, current.configurationContext)
            is ConfigurationFailing -> State.ConfigurationFailed(current.info, current.error)
            is SwitchingToReady -> State.Ready(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )
            is SwitchingToWaitingForAmount -> State.WaitingForAmount(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is ShowingPaymentCanceledMessage -> {
                State.PaymentCanceledMessageShown(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                )
            }

            is DisplayApprovedMessage -> State.ShowingApprovedMessage(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            is ShowingThankYouMessage -> State.ThankYouMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            is SwitchingToUpdating -> State.UpdateStarted(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration
            )

            is ShowingGratuityErrorMessage -> {
                // A failure recorded while the gratuity error message was on screen takes
                // priority: the transaction ends as declined with that failure as reason and no
                // transactionConfig. Only when failure is null does the flow stay in the gratuity
                // path, keeping the requestType and error.
                if (current.failure != null) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = current.failure
                    )
                } else {
                    State.GratuityErrorMessageShown(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        requestType = current.requestType,
                        error = current.error
                    )
                }
            }

            is ShowingWaitingForInstallmentMessage -> {
                // Same rule as the gratuity branch: a pending failure declines the transaction,
                // with transactionConfig set to null. Otherwise the reader waits for an
                // installment choice from the carried options.
                if (current.failure != null) {
                    State.TransactionDeclined(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        transactionConfig = null,
                        reason = current.failure
                    )
                } else {
                    State.WaitingForInstallment(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        options = current.options
                    )
                }
            }

            is ShowingRemoveCardMessage -> State.RemoveCardMessageShown(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                payload = current.payload
            )

            else -> current
        }
    }

    /**
     * Adds one descriptor response to a running fetch batch. A response counts only if a command
     * is outstanding and its sequence equals the response's; for example, if command sequence is 5
     * and response sequence is 4, the state is returned unchanged and nothing is stored.
     */
    private fun onFetchDescriptorsResponse(current: DatecsDescriptorsFetcherStates, command: CroneCommand?, response: CroneCommand): ReaderState {
        // A null command means nothing was sent, so any response here is unsolicited and is
        // ignored rather than treated as an error.
        return if (command == null || command.sequence != response.sequence) {
            current
        } else when (current) {
            is FetchDescriptorsBatch -> State.FetchDescriptorsBatch(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                commands = current.commands,
                results = current.results.plus(response.rawData())
            )

            is FetchDescriptorsCanceled -> TransactionDeclined(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
                reason = current.reason
            )

            else -> current
        }
    }

    /**
     * Works like onFetchDescriptorsResponse for the update flow, but the only input state is
     * FetchUpdateDescriptorsBatch, so there is no cancel branch. A matching response's raw data is
     * appended to results, and info, configuration, commands and context are carried over. This
     * state type carries no stats or transaction, so none are copied.
     */
    private fun onFetchUpdateDescriptorsResponse(current: FetchUpdateDescriptorsBatch, command: CroneCommand?, response: CroneCommand): ReaderState {
        return if (command == null || command.sequence != response.sequence) {
            current
        } else {
            // A new batch state is built with results one element longer; the commands list is
            // unchanged, and the response order in results follows arrival order.
            State.FetchUpdateDescriptorsBatch(
                info = current.info,
                configuration = current.configuration,
                commands = current.commands,
                results = current.results.plus(response.rawData()),
                context = current.context
            )
        }
    }

    /**
     * Handles the response to the transaction-initialization command and is valid only in
     * TransactionInitializing. A non-zero status ends in TransactionInitializationFailed. On
     * success there are two outcomes: if a failure was scheduled while initialization was in
     * progress, the transaction goes straight to canceling; if not, it becomes
     * TransactionInitialized with the descriptors and context gathered so far.
     */
    private fun onInitTransaction(current: ReaderState, command: CroneCommand): ReaderState {
        // Any other state is treated as a protocol error and thrown, not ignored.
        if (current !is TransactionInitializing) throw UnexpectedResponseForState(current, command)
        return if (command.status != 0) {
            State.TransactionInitializationFailed(info = current.info, stats = current.stats, configuration = current.configuration, transaction = current.transaction)
        } else {
            // showFailureMessage is false on this path, so a cancel that was scheduled before the
            // reader finished initializing does not show a failure message.
            if (current.scheduledFailure != null) {
                State.TransactionCanceling(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.scheduledFailure,
                    showFailureMessage = false
                )
            } else {
                State.TransactionInitialized(info = current.info, stats = current.stats, configuration = current.configuration, transaction = current.transaction, descriptors = current.descriptors, context = current.context)
            }
        }
    }

    /**
     * Handles the reader asking for online authorization. Four states move to
     * TransactionConfirmedByReader in the same way. The transaction is updated with the CVM taken
     * from the response, the payment method comes from the response, and payload becomes a
     * one-element list holding the response's raw data, which replaces any earlier payload.
     * TransactionCanceling stays as it is, and any other state throws.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        // The response must pass its own validity check and also report status 0; either failure
        // drops the connection before the current state is looked at.
        if (!response.isValid || response.status != 0) {
            return State.Disconnecting()
        }
        return when (current) {
            is TransactionInitialized -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                payload = listOf(response.rawData()),
                context = current.context
            )

            is TransactionMessageFromReader -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                payload = listOf(response.rawData()),
                context = current.context
            )

            is PinEntrance -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                payload = listOf(response.rawData()),
                context = current.context
            )

            is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                payload = listOf(response.rawData()),
                context = current.context
            )

            is TransactionCanceling -> {
                current.transaction.mutate(response.toCvm())
                current
            }

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Records an online-authorization response during a batch by moving to
     * TransactionAuthBatchStandby. The response is appended to events, and commands, results and
     * both approved and declined payloads are carried over unchanged, so earlier events are kept
     * in order.
     */
    private fun onOnlineAuthResponse(current: TransactionAuthBatch, command: CroneCommand, response: CroneCommand): ReaderState {
        return TransactionAuthBatchStandby(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            commands = current.commands,
            results = current.results,
            events = current.events + response,
            approvedPayload = current.approvedPayload,
            declinedPayload = current.declinedPayload
        )
    }

    /**
     * Handles the reader reporting that online PIN entry has ended. Both online PIN states move to
     * TransactionAuthRequired with the response's raw data as the single declinedPayload entry.
     * The reader-canceled variant also sets canceled to true. Once validation has started or
     * finished, the report is ignored; any other state throws.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState {
        return when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = listOf(response.rawData())
            )

            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                declinedPayload = listOf(response.rawData()),
                canceled = true
            )

            is TransactionValidating,
            is TransactionValidated
            -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Handles a PIN-digit notification in one of the four PIN entry states. The new state is the
     * same kind as the current one, with digits replaced by the value the reader sent, not
     * increased by one; all other fields are copied.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        // The response must succeed and carry exactly one data element; a response of any other
        // size drops the connection instead of being read.
        if (command.status != 0 || command.size != 1) return Disconnecting()

        // This read is safe only because the size check above guarantees one element at index 0.
        val digit = command[0]

        return when (current) {
            is PinEntrance -> PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntrance -> OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                transactionConfig = current.transactionConfig,
            )

            is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = digit,
                transactionConfig = current.transactionConfig,
            )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Handles the reader canceling PIN entry. A non-zero status drops the connection. Offline and
     * online PIN entry move to their CanceledByReader counterparts, keeping the digits count and
     * the rest of their data. Every other state is returned unchanged, including a PIN entry the
     * app has already canceled, so this handler never throws.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return Disconnecting()

        return when (current) {
            is PinEntrance -> PinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            is PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * Handles the reader starting PIN entry, with the digits count reset to 0. Before
     * authorization, entry is offline (PinEntrance with descriptors and context). After an
     * authorization batch completes, entry is online (OnlinePinEntrance with transactionConfig). A
     * restart while already in PinEntrance also resets digits to 0.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return State.Disconnecting()

        // A non-zero status has already returned Disconnecting. The listed idle, initializing and
        // canceling states also disconnect, because PIN entry should not begin there. Any state
        // not listed throws.
        return when (current) {
            is TransactionInitialized -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is TransactionMessageFromReader -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is TransactionAuthBatchDone -> OnlinePinEntrance(
                info = current.info, stats = current.stats, configuration = current.configuration,
                transaction = current.transaction, digits = 0,
                transactionConfig = current.transactionConfig
            )

            is PinEntrance -> PinEntrance(
                info = current.info, stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context
            )

            is Unknown,
            is TransactionCanceled,
            is TransactionCanceling,
            is PinEntranceCanceledByApp,
            is AttachedToTransport,
            is TransactionInitializing,
            -> State.Disconnecting()

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Handles the reader's transaction-canceled response. When the app had canceled PIN entry,
     * this response returns the flow to the matching PIN entry state with the digits count kept. A
     * transaction the reader already canceled ignores further cancel events. TransactionCanceling
     * settles into a final state based on the status, and any other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        return when (current) {
            is PinEntranceCanceledByApp -> PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context
            )

            is OnlinePinEntranceCanceledByApp -> OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            is TransactionCanceledByReader -> current //Already canceled, ignoring events

            is TransactionCanceling -> {
                // Status 30 ends in TransactionDeclined, and any other status, including 0, ends
                // in TransactionCanceled. Both keep the reason, showFailureMessage and
                // transactionConfig recorded when canceling began.
                if (command.status == 30) {
                    TransactionDeclined(
                        info = current.info, stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction, transactionConfig = current.transactionConfig,
                        reason = current.reason,
                        showFailureMessage = current.showFailureMessage
                    )
                } else TransactionCanceled(
                    info = current.info, stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                    transactionConfig = current.transactionConfig
                )
            }

            else -> throw UnexpectedResponseForState(current, command)
        }
    }
}
