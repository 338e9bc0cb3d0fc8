/*
 * Turns card reader responses into the next reader state. Each handler takes the current
 * ReaderState and an incoming CroneCommand and returns a new State object, copying info, stats,
 * configuration, transaction and the other carried fields into it. A nonzero command status mostly
 * leads to Disconnecting. A response that arrives in a state unable to accept it either leaves the
 * state as it is or throws UnexpectedResponseForState, depending on the handler. The handlers keep
 * no fields of their own, so the caller must store each returned state and pass it in with the
 * next response.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPinAttemptInfo

/**
 * Stateless transition logic for one reader model; every handler is a pure function of the current
 * state and the response.
 */
class DatecsReaderTouchV1 : DatecsReader, ReaderWithAccessibilitySupport {

    /**
     * Thrown by the stricter handlers when a response cannot occur in the current state; being an
     * AssertionError, it is an Error and will not be caught by a catch of Exception.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError("Command $response is not expected in state $current")

    /**
     * Called when the reader acknowledges a display command, to move each transitional state to
     * its settled counterpart, for example SwitchingToReady to Ready with the same info, stats and
     * configuration. A nonzero status always gives Disconnecting. An acknowledgment in any
     * unlisted state returns the current state unchanged rather than throwing.
     */
    private fun onDisplayText(current: ReaderState, command: CroneCommand) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.ConfigurationStarting -> State.ConfigurationStarted(current.info, current.configurationContext)
        is State.ConfigurationFailing -> State.ConfigurationFailed(current.info, current.error)
        is State.SwitchingToReady -> State.Ready(current.info, current.stats, current.configuration)
        is State.SwitchingToWaitingForAmount -> State.WaitingForAmount(current.info, current.stats, current.configuration)
        is State.ShowingPaymentCanceledMessage -> State.PaymentCanceledMessageShown(current.info, current.stats, current.configuration, current.transaction, current.reason)
        is State.DisplayApprovedMessage -> State.ShowingApprovedMessage(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
        is State.ShowingThankYouMessage -> State.ThankYouMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)
        is State.SwitchingToUpdating -> State.UpdateStarted(current.info, current.stats, current.configuration)
        is State.ShowingGratuityErrorMessage -> current.failure?.let {
            // A failure stored while the gratuity error was on screen takes priority: the
            // acknowledgment ends the transaction as declined with that failure instead of marking
            // the message shown.
            State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, it)
        } ?: State.GratuityErrorMessageShown(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.error)
        is State.ShowingWaitingForInstallmentMessage -> current.failure?.let {
            // Same rule as the gratuity case: a pending failure declines the transaction,
            // otherwise the reader waits for an installment choice with the stored options.
            State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, it)
        } ?: State.WaitingForInstallment(current.info, current.stats, current.configuration, current.transaction, current.options)
        is State.ShowingRemoveCardMessage -> State.RemoveCardMessageShown(current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.payload)

        else -> current
    }

    /**
     * Only a response whose sequence equals that of the sent command is used; any other leaves the
     * state untouched. With a null command, the response's sequence is compared against null. In a
     * batch, each matching response appends its raw data to results, so after two matches results
     * holds two entries while commands is unchanged. A match while canceled declines the
     * transaction with the stored reason.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        responce: CroneCommand
    ) = if (command?.sequence != responce.sequence) current else when (current) {
        is State.FetchDescriptorsBatch -> State.FetchDescriptorsBatch(current.info, current.stats, current.configuration, current.transaction, current.commands, current.results + responce.rawData())
        is State.FetchDescriptorsCanceled -> State.TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, current.reason)

        else -> current
    }

    /**
     * Applies the same sequence match to the update descriptor batch. The state type is fixed
     * here, so there is no cancel branch, and stats are not carried into the new state.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: State.FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        responce: CroneCommand
    ) = if (command?.sequence != responce.sequence) current else State.FetchUpdateDescriptorsBatch(current.info, current.configuration, current.commands, current.results + responce.rawData(), current.context)

    /**
     * Only TransactionInitializing can accept this response; any other state throws.
     */
    private fun onInitTransaction(
        current: ReaderState,
        command: CroneCommand
    ) = (current as? State.TransactionInitializing ?: throw UnexpectedResponseForState(current, command))
        .let {
            // The checks run in this order: a nonzero status fails initialization; next, a failure
            // scheduled during initialization turns a successful init into TransactionCanceling;
            // only otherwise is the transaction initialized with its descriptors and context.
            if (command.status != 0) State.TransactionInitializationFailed(it.info, it.stats, it.configuration, it.transaction)
            else it.scheduledFailure?.let { failure ->
                State.TransactionCanceling(it.info, it.stats, it.configuration, it.transaction, failure, false)
            } ?: State.TransactionInitialized(it.info, it.stats, it.configuration, it.transaction, it.descriptors, it.context)
        }

    /**
     * The reader asks for online authorization. From any of the five pre-authorization states, the
     * transaction is updated with the CVM decoded from the response and the payment method is read
     * from it. The response's raw data becomes the single entry of the results list. While
     * canceling, the state stays TransactionCanceling. Any other state throws.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ) = if (response.status != 0) State.Disconnecting() else when (current) {
        is State.TransactionInitialized -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.TransactionMessageFromReader -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PinEntrance -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PinEntranceCanceledByReader -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.PaymentAppSelected -> State.TransactionConfirmedByReader(current.info, current.stats, current.configuration, current.transaction.mutate(response.toCvm()), current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context)
        is State.TransactionCanceling -> current.apply { transaction.mutate(response.toCvm()) }

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * The response is appended to events without any status check, and every other field is
     * carried over into the standby state.
     */
    private fun onOnlineAuthResponse(
        current: State.TransactionAuthBatch,
        command: CroneCommand,
        response: CroneCommand
    ) = State.TransactionAuthBatchStandby(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        current.transactionConfig,
        current.commands,
        current.results,
        current.events + response,
        current.approvedPayload,
        current.declinedPayload,
        current.cachedOrderApiData
    )

    /**
     * Ends online PIN entry with the response's raw data as the only result. The reader-canceled
     * path sets needToCancelTransaction and passes no cachedOrderApiData. A completion that
     * arrives during or after validation is ignored. The status is not checked here.
     */
    private fun onOnlinePinCompleted(
        current: ReaderState,
        response: CroneCommand
    ) = when (current) {
        is State.OnlinePinEntrance -> State.TransactionAuthRequired(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            current.cachedOrderApiData
        )

        is State.OnlinePinEntranceCanceledByReader -> State.TransactionAuthRequired(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            needToCancelTransaction = true
        )

        is State.TransactionValidating,
        is State.TransactionValidated -> current

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Both isValid and a zero status are required; otherwise the reader is disconnected. Only
     * SelectingPaymentApp accepts the selection.
     */
    private fun onPaymentAppSelected(
        current: ReaderState,
        response: CroneCommand
    ) = if (!response.isValid || response.status != 0) State.Disconnecting() else when (current) {
        is State.SelectingPaymentApp -> State.PaymentAppSelected(current.info, current.stats, current.configuration, current.transaction, current.descriptors, current.context)

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * The response must have a zero status and hold exactly one element, read with command[0];
     * anything else gives Disconnecting. That value replaces the previous one in a fresh copy of
     * the same PIN state. The app-canceled PIN states also keep taking it until the reader
     * confirms the cancel.
     */
    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0 || command.size != 1) State.Disconnecting() else command[0].let { digit ->
        when (current) {
            is State.PinEntrance -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)
            is State.OnlinePinEntrance -> State.OnlinePinEntrance(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig, current.cachedOrderApiData)
            is State.PinEntranceCanceledByApp -> State.PinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.descriptors, current.context)
            is State.OnlinePinEntranceCanceledByApp -> State.OnlinePinEntranceCanceledByApp(current.info, current.stats, current.configuration, current.transaction, digit, current.transactionConfig)

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * The reader canceled PIN entry: the value held so far is kept in the reader-canceled variant.
     * Unlisted states are returned unchanged instead of throwing.
     */
    private fun onPinEntranceCanceled(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.PinEntrance -> State.PinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.descriptors, current.context)
        is State.OnlinePinEntrance -> State.OnlinePinEntranceCanceledByReader(current.info, current.stats, current.configuration, current.transaction, current.digits, current.transactionConfig)

        else -> current
    }

    /**
     * Starting PIN entry resets the held value to 0. Offline PIN starts from the initialized,
     * reader-message or app-selected states; after an auth batch it becomes online PIN. A start
     * received while already in PinEntrance means the reader is prompting again, so the attempt
     * info decides what follows.
     */
    private fun onPinEntranceStarted(
        current: ReaderState,
        command: CroneCommand
    ) = if (command.status != 0) State.Disconnecting() else when (current) {
        is State.TransactionInitialized -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.TransactionMessageFromReader -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.PaymentAppSelected -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.transactionConfig, current.cachedOrderApiData)
        is State.PinEntrance -> when (command.toPinAttemptInfo()) {
            // Retry leads to WrongPinEntered with the flag false, so further attempts remain.
            PinAttemptInfo.Retry -> State.WrongPinEntered(current.info, current.stats, current.configuration, current.transaction, false, current.descriptors, current.context)
            // LastAttempt sets the flag true. Any other attempt info simply restarts PinEntrance
            // at 0.
            PinAttemptInfo.LastAttempt -> State.WrongPinEntered(current.info, current.stats, current.configuration, current.transaction, true, current.descriptors, current.context)
            else -> State.PinEntrance(current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context)
        }

        else -> throw UnexpectedResponseForState(current, command)
    }
}
