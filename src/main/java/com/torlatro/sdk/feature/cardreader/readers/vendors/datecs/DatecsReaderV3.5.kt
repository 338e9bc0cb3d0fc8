/*
 * Turns responses from a Datecs card reader into transitions of the reader's state machine during
 * tipping, cancellation, completion and card or interface retry prompts. Each private handler
 * takes the current ReaderState and one CroneCommand response and returns the next state. No
 * handler mutates anything: a new state is built by copying info, stats, configuration and
 * transaction from the old one, or the old instance is returned unchanged to ignore the response.
 * A response that makes no sense in the current state throws UnexpectedResponseForState, except in
 * the tipping and retry handlers, which always fall back to the current state.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

/**
 * Datecs reader bound to a DatecsCore; it also takes part in the multi-transport and serial-number
 * reader contracts through the interfaces it implements.
 */
class DatecsReaderV3(
    override val core: DatecsCore
) : DatecsReader, MultiTransportReader, ReaderWithSerialNumber {
    /**
     * Tagged with the DatecsReader type, and used here only to print each decoded tipping event at
     * debug level.
     */
    private val logger = Log.logger<DatecsReader>()
    /**
     * Extends AssertionError, so it is a JVM Error rather than an Exception, and a catch block for
     * Exception will not stop it; the message names both the offending response and the state it
     * arrived in.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
        AssertionError("Command $response is not expected in state $current")

    /**
     * Handles reader events while a tip is being entered. Only the two tipping states react, and
     * only when the response status is 0; a nonzero status and every other state return current
     * unchanged. All resulting states carry over requestType, maxPercentage, allowCents and
     * command, so the tipping screen keeps its setup across events.
     */
    private fun onTippingInProgress(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.WaitingForGratuity -> if (response.status == 0) {
            // Decodes the response once and reuses it for both the log line and the branch below,
            // so the logged event is the same one that drives the transition.
            val tippingEvent = response.toTippingEvent()
            logger.d("tippingEvent: $tippingEvent")
            // From WaitingForGratuity, both AmountError and PayWithError move to
            // TippingAmountErrorReceived with the event's error and style. Any other event stays
            // in WaitingForGratuity but stores the newest event in place of the previous one.
            when (tippingEvent) {
                is TippingEvent.AmountError -> DatecsReader.State.TippingAmountErrorReceived(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent.error,
                    tippingEvent.style
                )
                is TippingEvent.PayWithError -> DatecsReader.State.TippingAmountErrorReceived(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent.error,
                    tippingEvent.style
                )
                else -> DatecsReader.State.WaitingForGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent
                )
            }
        } else {
            // A nonzero status is ignored and the screen stays where it was.
            current
        }
        is DatecsReader.State.ShowingTippingAmountError -> if (response.status == 0) {
            // Unlike WaitingForGratuity, a PayWithError here is ignored and the state stays as it
            // is, while any other non-error event returns to WaitingForGratuity.
            when (val tippingEvent = response.toTippingEvent()) {
                is TippingEvent.AmountError -> {
                    // When the incoming error equals the v3ErrorType of the error already shown,
                    // the same state instance is returned instead of a new
                    // TippingAmountErrorReceived. For example, a second identical AmountError
                    // while that error is on screen changes nothing, but a different error starts
                    // a new received-error state.
                    if (tippingEvent.error == current.error.v3ErrorType) {
                        current
                    } else {
                        DatecsReader.State.TippingAmountErrorReceived(
                            current.info,
                            current.stats,
                            current.configuration,
                            current.transaction,
                            current.requestType,
                            current.maxPercentage,
                            current.allowCents,
                            current.command,
                            tippingEvent.error,
                            tippingEvent.style
                        )
                    }
                }
                is TippingEvent.PayWithError -> current
                else -> DatecsReader.State.WaitingForGratuity(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents,
                    current.command,
                    tippingEvent
                )
            }
        } else {
            // Same rule as in WaitingForGratuity: a nonzero status leaves the error screen in
            // place.
            current
        }
        else -> current
    }

    /**
     * Handles the reader's acknowledgement of a cancel request. A PIN or online-PIN entry that the
     * app canceled returns to the matching entry state, ignoring the status. In
     * TransactionCanceling, status 30 ends in TransactionDeclined and any other status in
     * TransactionCanceled, both keeping reason and showFailureMessage. For example, status 0 there
     * gives TransactionCanceled. Any state not matched below throws.
     */
    private fun onTransactionCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceledByReader -> current
        is DatecsReader.State.TransactionCanceling -> if (command.status == 30) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        else DatecsReader.State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Same transitions as onTransactionCanceled, except the in-progress cancel must be
     * TransactionCancelingNoUI. A cancel started in TransactionCanceling therefore throws here,
     * and the reverse holds in the other handler.
     */
    private fun onTransactionCanceledNoUI(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.descriptors,
            current.context,
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.digits,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceledByReader -> current
        is DatecsReader.State.TransactionCancelingNoUI -> if (command.status == 30) DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage,
        )
        else DatecsReader.State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Maps a transaction-completed response for every state it may arrive in. Early states, from
     * initializing through PIN entry and reader confirmation, end as TransactionCanceledByReader:
     * the transaction is passed through markCanceled(), the payment method comes from the
     * response, and the raw response bytes are kept as a one-item list. Only the two states before
     * card reading pass PaymentMethod.Chip to toPaymentMethod; the others use its parameterless
     * form. Online-PIN and auth-batch states move to TransactionValidating with false. The
     * canceled-by-reader online-PIN branch also marks the transaction canceled and passes no
     * cachedOrderApiData. States whose result is already decided are returned unchanged. The
     * on-hold fast-contactless states release to their approved or declined counterparts, and
     * offline auth moves to TransactionOfflineTxCompleted. Configuration or Unknown states start a
     * disconnect, and any other state throws.
     */
    private fun onTransactionCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = when (current) {
        is DatecsReader.State.TransactionInitialized -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(PaymentMethod.Chip),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntrance -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.Disconnecting -> current
        is DatecsReader.State.TransactionConfirmedByReader -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )
        is DatecsReader.State.ConfigurationStarting, is DatecsReader.State.Unknown -> DatecsReader.State.Disconnecting(
            reason = ReaderDisconnectionReason.UnexpectedReaderState
        )
        is DatecsReader.State.TransactionInitializing -> DatecsReader.State.TransactionCanceledByReader(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.descriptors,
            response.toPaymentMethod(),
            listOf(response.rawData()),
            current.context,
        )

        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false,
            current.cachedOrderApiData
        )
        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction.markCanceled(),
            current.transactionConfig,
            listOf(response.rawData()),
            false,
        )
        is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.TransactionValidating(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            listOf(response.rawData()),
            false,
            current.cachedOrderApiData
        )
        is DatecsReader.State.TransactionCanceling -> DatecsReader.State.TransactionCanceling(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCancelingNoUI -> DatecsReader.State.TransactionCancelingNoUI(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            response,
            current.transactionConfig
        )
        is DatecsReader.State.TransactionCanceled -> DatecsReader.State.TransactionDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.reason,
            current.showFailureMessage
        )
        is DatecsReader.State.TransactionValidating,
        is DatecsReader.State.TransactionValidated,
        is DatecsReader.State.TransactionAuthFastContactlessRequestSent,
        is DatecsReader.State.TransactionAuthFastContactlessApproved,
        is DatecsReader.State.TransactionApproved,
        is DatecsReader.State.DisplayApprovedMessage,
        is DatecsReader.State.SignatureCollecting,
        is DatecsReader.State.SignatureCollected,
        is DatecsReader.State.TransactionDeclined,
        is DatecsReader.State.TransactionCompletedDetachedFromReader -> current

        is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold -> DatecsReader.State.TransactionAuthFastContactlessApproved(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.approvedPayload,
            current.isDetachedFromReader
        )
        is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> DatecsReader.State.TransactionAuthFastContactlessDeclined(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.declinedPayload,
            current.isDetachedFromReader
        )
        is DatecsReader.State.TransactionAuthOfflineAuthFinished -> DatecsReader.State.TransactionOfflineTxCompleted(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.transactionConfig,
            current.onlineAuthEvent
        )
        is DatecsReader.State.TransactionAuthRequired -> when (response.status) {
            // A status 0 completion is rejected while authorization is still pending. Any other
            // status cancels the authorization, marks the transaction canceled and keeps the
            // response.
            0 -> throw UnexpectedResponseForState(current, response)
            else -> DatecsReader.State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response
            )
        }
        is DatecsReader.State.AttachedToTransport -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Shows the use-another-card message only when the status is 0 and the reader is in
     * TransactionInitialized; otherwise the current state is returned.
     */
    private fun onTryOtherCard(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = when {
        // The status check comes first, so a nonzero status leaves every state unchanged, whatever
        // its type.
        command.status != 0 -> {
            current
        }
        // Because this negative type check precedes else, Kotlin smart-casts current to
        // TransactionInitialized in the else branch, which lets it read descriptors and context.
        current !is DatecsReader.State.TransactionInitialized -> {
            current
        }
        else -> {
            // The transaction is carried over unchanged rather than marked canceled, so the
            // payment can continue with another card.
            DatecsReader.State.TransactionMessageFromReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
                current.descriptors,
                current.context,
            )
        }
    }

    /**
     * Acts only on status 0; any other status returns current at once. The prompt to insert the
     * card replaces whatever message was shown before.
     */
    private fun onTryOtherInterface(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = if (command.status == 0) {
        // Besides the two prompt cases, an offline authorization that has finished is turned into
        // TransactionAuthOfflineTxCompleteFailed with its onlineAuthEvent kept. All other states
        // are left as they are.
        when (current) {
            is DatecsReader.State.TransactionInitialized -> {
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context,
                )
            }
            is DatecsReader.State.TransactionMessageFromReader -> {
                // Already showing a reader message: a new instance is built so the shown message
                // becomes InsertCard, even if a different prompt was displayed before.
                DatecsReader.State.TransactionMessageFromReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    TransactionPaymentMessagesManager.MessageType.InsertCard,
                    current.descriptors,
                    current.context
                )
            }
            is DatecsReader.State.TransactionAuthOfflineAuthFinished -> DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
            else -> current
        }
    } else {
        // A nonzero status leaves any state untouched.
        current
    }
}
