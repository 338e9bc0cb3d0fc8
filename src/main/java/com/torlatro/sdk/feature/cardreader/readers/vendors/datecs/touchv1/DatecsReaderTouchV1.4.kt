/*
 * Reduces Datecs Touch V1 reader responses into the next ReaderState. reduce takes an
 * Action.Response that pairs the request with its CroneCommand response. Batch and
 * descriptor-fetch states get first claim on every response. Otherwise the response's command code
 * selects a handler. Each handler is a pure function from the current state and the response to a
 * new state, and carries info, stats, configuration, transaction and similar fields forward.
 * Combinations a handler does not accept throw UnexpectedResponseForState. post queues actions
 * onto the shared EventsLoop.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.copy
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toExtAppsList
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater

/**
 * Holds no reader state of its own: every handler receives the current state as an argument, and
 * the loop and logger are the only fields.
 */
internal class DatecsReaderTouchV1(
    private val loop: EventsLoop,
    private val logger: Log
) : ReaderWithAccessibilitySupport, DatecsReader {
    /**
     * Extends AssertionError, an Error rather than an Exception, so handlers that catch only
     * Exception will not catch it. The message names both the state and the offending command.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    /**
     * Any status other than 0 disconnects. From WrongPinEntered it returns to PinEntrance with the
     * digit count set to 0, so the retry starts with no digits. Every other state is returned
     * unchanged.
     */
    private fun onPinEntryScreenShown(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return DatecsReader.State.Disconnecting()
        return when (current) {
            is DatecsReader.State.WrongPinEntered -> DatecsReader.State.PinEntrance(
                current.info, current.stats, current.configuration, current.transaction, 0, current.descriptors, current.context
            )
            else -> current
        }
    }

    /**
     * Validity and status are checked before the state, so a bad response disconnects even in a
     * state that would otherwise throw. A good response is accepted only from
     * TransactionInitialized, and the app list is parsed from the response itself.
     */
    private fun onSelectPaymentApp(current: ReaderState, response: CroneCommand): ReaderState {
        if (!response.isValid || response.status != 0) return DatecsReader.State.Disconnecting()

        if (current !is DatecsReader.State.TransactionInitialized) throw UnexpectedResponseForState(current, response)

        return DatecsReader.State.SelectPaymentApp(
            current.info, current.stats, current.configuration, current.transaction,
            response.toExtAppsList(), current.descriptors, current.context
        )
    }

    /**
     * Settles each pending-cancel state. ResetState becomes Unknown. PIN entry canceled by the app
     * resumes PIN entry and keeps the digits already typed. TransactionCanceling becomes
     * TransactionCanceled. Stopping for accessibility becomes SelectingAccessibilityMode, and a
     * repeated cancel while already selecting leaves that state unchanged. Any other state throws.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.ResetState -> DatecsReader.State.Unknown
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info, current.stats, current.configuration, current.transaction, current.digits,
            current.descriptors, current.context
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info, current.stats, current.configuration, current.transaction, current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceled(
            current.info, current.stats, current.configuration, current.transaction, current.reason,
            current.showFailureMessage
        )
        is DatecsReader.State.TransactionStoppingToSelectAccessibilityMode -> DatecsReader.State.SelectingAccessibilityMode(
            current.info, current.stats, current.configuration, current.transaction, current.mode,
            current.configs
        )
        is DatecsReader.State.SelectingAccessibilityMode -> current
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * States before PIN entry, and PIN entry itself, become TransactionCanceledByReader: the
     * transaction is marked canceled and the raw response is kept as a one-element list. Online
     * PIN states move to TransactionValidating instead. TransactionCanceling stays canceling but
     * now holds the response. TransactionCanceled becomes TransactionDeclined with null as its
     * fifth argument. TransactionValidating, SelectingAccessibilityMode and TransactionValidated
     * ignore the completion.
     */
    private fun onTransactionCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.ResetState -> current

        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.SelectPaymentApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.SelectingPaymentApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PaymentAppSelected -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration,
            current.transaction.markCanceled(), current.descriptors,
            response.toPaymentMethod(), listOf(response.rawData()), current.context
        )

        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info, current.stats, current.configuration, current.transaction.markCanceled(),
            current.descriptors, response.toPaymentMethod(), listOf(response.rawData()), current.context
        )

        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
            listOf(response.rawData()), false, current.cachedOrderApiData
        )

        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration,
            current.transaction.markCanceled(), current.transactionConfig, listOf(response.rawData()), false
        )

        is DatecsReader.State.TransactionAuthBatchDone -> current.approvedPayload?.let {
            // If the auth batch already holds an approved payload, the transaction goes straight
            // to TransactionValidated and the raw response is not kept. Otherwise it goes to
            // TransactionValidating with the raw response.
            DatecsReader.State.TransactionValidated(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, it, false
            )
        } ?: DatecsReader.State.TransactionValidating(
            current.info, current.stats, current.configuration, current.transaction, current.transactionConfig,
            listOf(response.rawData()), false, current.cachedOrderApiData
        )

        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            current.info, current.stats, current.configuration, current.transaction, current.reason, current.showFailureMessage, response
        )

        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            current.info, current.stats, current.configuration, current.transaction, null,
            current.reason, current.showFailureMessage
        )

        is DatecsReader.State.TransactionStoppingToSelectAccessibilityMode -> DatecsReader.State.SelectingAccessibilityMode(
            current.info, current.stats, current.configuration, current.transaction, current.mode,
            current.configs
        )

        is DatecsReader.State.TransactionValidating -> current
        is DatecsReader.State.SelectingAccessibilityMode -> current
        is DatecsReader.State.TransactionValidated -> current

        is DatecsReader.State.TransactionAuthRequired -> when (response.status) {
            // Status 0 is rejected while auth is required. Any other status ends in
            // TransactionAuthCanceled, with the transaction marked canceled and the response
            // attached.
            0 -> throw UnexpectedResponseForState(current, response)
            else -> DatecsReader.State.TransactionAuthCanceled(
                current.info, current.stats, current.configuration, current.transaction.markCanceled(),
                current.transactionConfig, response
            )
        }

        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Acts only on status 0 and only from TransactionInitialized. If a reader message is already
     * showing, that message stays in place.
     */
    private fun onTryOtherCard(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current !is DatecsReader.State.TransactionInitialized -> current
        else -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.UseAnotherCard, current.descriptors, current.context
        )
    }

    /**
     * Unlike onTryOtherCard, this also replaces a message already showing. For example, a
     * UseAnotherCard message becomes InsertCard.
     */
    private fun onTryOtherInterface(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> current
        current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.InsertCard, current.descriptors, current.context
        )
        current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionMessageFromReader(
            current.info, current.stats, current.configuration, current.transaction,
            TransactionPaymentMessagesManager.MessageType.InsertCard, current.descriptors, current.context
        )
        else -> current
    }

    private fun onUpdateBatchResponse(current: DatecsReader.State.UpdateBatching, command: CroneCommand?, response: CroneCommand): ReaderState {
        // Drops the response when no request is pending or the sequence numbers differ, so a stale
        // reply cannot be added to the results.
        if (command == null || command.sequence != response.sequence) return current

        // Update stats must already be InProgress while batching; any other status is a broken
        // invariant and throws.
        val status = current.stats.updateStatus
        if (status !is DatecsSoftwareUpdater.Status.InProgress) throw AssertionError("Not expected update state [$status] for current state [$current]")

        // Adds one raw result and keeps commands and context as they are, so two recorded results
        // become three.
        val updateStatus = DatecsSoftwareUpdater.Status.InProgress(
            status.results + response.rawData(), status.commands, status.context
        )
        val stats = current.stats.copy(updateStatus = updateStatus)

        // Leaves UpdateBatching in either case. It returns to TransactionStarted when a
        // transaction is attached, and to UpdateBatch otherwise.
        return when {
            current.transaction != null -> DatecsReader.State.TransactionStarted(current.info, stats, current.configuration, current.transaction)
            else -> DatecsReader.State.UpdateBatch(current.info, stats, current.configuration)
        }
    }

    /**
     * Wraps the action in a lambda queued on the loop. action therefore runs later on the loop,
     * not within the caller's call.
     */
    private fun post(action: Action) {
        loop.post { this.action(action) }
    }

    /**
     * Order matters. The batch and fetcher checks come before the validity check, so in those
     * states even an invalid response reaches its batch handler together with the request. Only
     * outside those states does an invalid response disconnect.
     */
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState = when {
        current is DatecsReader.State.ConfigurationBatch -> onConfigurationResponse(current, response.request, response.response)
        current is DatecsReader.State.FetchUpdateDescriptorsBatch -> onFetchUpdateDescriptorsResponse(current, response.request, response.response)
        // A type check, so any state implementing DatecsDescriptorsFetcherStates is routed here.
        current is DatecsDescriptorsFetcherStates -> onFetchDescriptorsResponse(current, response.request, response.response)
        // The three online-auth batch states share a single handler.
        current is DatecsReader.State.TransactionAuthBatch -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.TransactionAuthBatchStandby -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.TransactionAuthBatchWaiting -> onOnlineAuthResponse(current, response.request, response.response)
        current is DatecsReader.State.UpdateBatching -> onUpdateBatchResponse(current, response.request, response.response)
        // Reached only outside the batch states. The invalid command is logged and the reader
        // disconnects.
        !response.response.isValid -> {
            logger.d("Not valid command received: ${response.response}")
            DatecsReader.State.Disconnecting()
        }
        // Dispatch on the Crone command code of the response
        else -> when (response.response.command) {
            257 -> onDeviceInfo(current, response.response)
            258 -> onCardStatus(current, response.response)
            1025 -> onInitTransaction(current, response.response)
            1027 -> onTransactionCanceled(current, response.response)
            1029 -> onCaptureGratuity(current, response.response)
            1031 -> onPaymentAppSelected(current, response.response)
            1153 -> onOnlineAuthRequired(current, response.response)
            1154 -> onTransactionCompleted(current, response.response)
            1155 -> onOnlinePinCompleted(current, response.response)
            1156 -> onSelectPaymentApp(current, response.response)
            1178 -> onPinEntranceStarted(current, response.response)
            1180 -> onPinEntranceCanceled(current, response.response)
            1183 -> onPinDigitEntered(current, response.response)
            1190 -> onPinEntryScreenShown(current, response.response)
            1281 -> onDisplayText(current, response.response)
            // The three card-presentation codes share onCardPresented. Each passes a fixed
            // CardPresenceState instead of the response.
            33171 -> onCardPresented(current, CardPresenceState.CardInserted)
            33172 -> onCardRemoved(current, response.response)
            33173 -> onCardPresented(current, CardPresenceState.CardSwiped)
            33174 -> onCardPresented(current, CardPresenceState.CtlsCardRead)
            33182 -> onDeviceCvmRequired(current, response.response)
            33185 -> onTryOtherCard(current, response.response)
            33186 -> onTryOtherInterface(current, response.response)
            // Both charge-state codes share onChargeStateChanged and differ only in the flag they
            // pass.
            33431 -> onChargeStateChanged(current, true)
            33432 -> onChargeStateChanged(current, false)

            else -> {
                // Unrecognised codes are logged and otherwise ignored, and the state is returned
                // unchanged.
                logger.d("Unknown command: ${response.response}")
                current
            }
        }
    }
}
