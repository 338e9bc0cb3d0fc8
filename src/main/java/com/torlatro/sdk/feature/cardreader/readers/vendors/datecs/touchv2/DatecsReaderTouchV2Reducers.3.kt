package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.PinAttemptInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toExtAppsList
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPinAttemptInfo

// Reducers that turn the current reader state and an incoming command into the next state,
// covering PIN entry, payment app selection, and transaction cancel, complete and offline steps.
internal class DatecsReaderTouchV2Reducers(private val reader: DatecsReaderTouchV2) {

    private fun onPinEntranceStarted(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // Any nonzero status ends the session with Disconnecting whatever the current state, so
        // this check runs before the state match and never throws.
        if (command.status != 0) return State.Disconnecting()

        // Entering PIN entry from a pre-PIN state always starts the digit count at 0.
        // TransactionAuthBatchDone leads to online PIN entry instead, and
        // TransactionAuthOfflineAuthFinished is treated as a failed offline completion.
        return when (current) {
            is State.TransactionInitialized -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.TransactionMessageFromReader -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.PaymentAppSelected -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            is State.TransactionAuthBatchDone -> State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.transactionConfig,
                current.cachedOrderApiData
            )

            is State.PinEntrance -> when (command.toPinAttemptInfo()) {
                // A retry keeps the transaction and shows the wrong-PIN state with the
                // last-attempt flag false.
                PinAttemptInfo.Retry -> State.WrongPinEntered(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    false,
                    current.descriptors,
                    current.context,
                )

                // Same as Retry but with the last-attempt flag true, so the next wrong PIN is the
                // final one.
                PinAttemptInfo.LastAttempt -> State.WrongPinEntered(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    true,
                    current.descriptors,
                    current.context,
                )

                else -> State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context,
                )
            }

            is State.TransactionAuthOfflineAuthFinished -> State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent,
            )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Only WrongPinEntered changes here, returning to PinEntrance with a zero digit count. Every
     * other state is returned as is, so a repeated screen event is harmless.
     */
    private fun onPinEntryScreenShown(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        if (command.status != 0) return State.Disconnecting()

        return when (current) {
            is State.WrongPinEntered -> State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                0,
                current.descriptors,
                current.context,
            )

            else -> current
        }
    }

    /**
     * Both isValid and a zero status are required; otherwise the reader is disconnected instead of
     * throwing.
     */
    private fun onSelectPaymentApp(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState = if (response.isValid && response.status == 0) {
        // Payment app selection is only legal straight after TransactionInitialized; any other
        // state throws.
        when (current) {
            is State.TransactionInitialized -> State.SelectPaymentApp(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                response.toExtAppsList(),
                current.descriptors,
                current.context
            )

            else -> throw UnexpectedResponseForState(current, response)
        }
    } else State.Disconnecting()

    private fun onTransactionCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // A cancel confirmation during a reset moves the reader to Unknown rather than ending a
        // transaction.
        if (current is State.ResetState) {
            return State.Unknown
        }

        // A cancel the app sent while PIN entry was shown resumes PIN entry, keeping the digit
        // count already entered.
        if (current is State.PinEntranceCanceledByApp) {
            return State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )
        }

        if (current is State.OnlinePinEntranceCanceledByApp) {
            return State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )
        }

        // The reader already canceled on its own, so a late confirmation leaves that state
        // unchanged.
        if (current is State.TransactionCanceledByReader) {
            return current
        }

        // From here on only TransactionCanceling is accepted; every other state throws.
        if (current !is State.TransactionCanceling) throw UnexpectedResponseForState(
            current,
            command
        )

        // Status 30 is reported as TransactionDeclined; every other status, including 0, becomes
        // TransactionCanceled with the same reason and showFailureMessage.
        return if (command.status == 30) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )
        } else State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
    }

    /**
     * Same transitions as onTransactionCanceled but for TransactionCancelingNoUI. ResetState has
     * no special case here and so throws.
     */
    private fun onTransactionCanceledNoUI(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        if (current is State.PinEntranceCanceledByApp) {
            return State.PinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.descriptors,
                current.context
            )
        }

        if (current is State.OnlinePinEntranceCanceledByApp) {
            return State.OnlinePinEntrance(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.digits,
                current.transactionConfig
            )
        }

        if (current is State.TransactionCanceledByReader) {
            return current
        }

        // Only TransactionCancelingNoUI is accepted past this point; every other state throws.
        if (current !is State.TransactionCancelingNoUI) throw UnexpectedResponseForState(
            current,
            command
        )

        // As in onTransactionCanceled, status 30 maps to TransactionDeclined and any other status
        // to TransactionCanceled.
        return if (command.status == 30) {
            State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.reason,
                current.showFailureMessage
            )
        } else State.TransactionCanceled(
            current.info,
            current.stats,
            current.configuration,
            current.transaction,
            current.reason,
            current.showFailureMessage,
            current.transactionConfig
        )
    }

    private fun onTransactionCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        // A completion from a state before PIN entry means the reader ended the transaction
        // itself, so the transaction is marked canceled and the raw response kept. Pre-PIN states
        // pass PaymentMethod.Chip as the fallback to toPaymentMethod, while PIN states call it
        // without one. ResetState falls through to the final return unchanged, and any state not
        // listed throws.
        when (current) {
            is State.ResetState -> Unit
            is State.TransactionInitialized -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.TransactionMessageFromReader -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.SelectPaymentApp -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.SelectingPaymentApp -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.PaymentAppSelected -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(PaymentMethod.Chip),
                listOf(response.rawData()),
                current.context
            )

            is State.PinEntrance -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is State.PinEntranceCanceledByReader -> return State.TransactionCanceledByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

            is State.OnlinePinEntrance -> return State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false,
                current.cachedOrderApiData
            )

            is State.OnlinePinEntranceCanceledByReader -> return State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                listOf(response.rawData()),
                false,
            )

            is State.TransactionAuthBatchDone -> return current.approvedPayload?.let {
                // An approval payload already held wins over the completion response; only when it
                // is null does the state move to TransactionValidating with the raw response.
                State.TransactionValidated(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    it,
                    false,
                )
            } ?: State.TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                listOf(response.rawData()),
                false,
                current.cachedOrderApiData
            )

            is State.TransactionCanceling -> return State.TransactionCanceling(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response
            )

            is State.TransactionCancelingNoUI -> return State.TransactionCancelingNoUI(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.reason,
                current.showFailureMessage,
                response,
                current.transactionConfig
            )

            is State.TransactionCanceled -> return State.TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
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
            is State.SignatureCollected,
            is State.TransactionDeclined,
            -> return current

            is State.TransactionAuthFastContactlessApproveOnHold -> return State.TransactionAuthFastContactlessApproved(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.approvedPayload,
                false,
            )

            is State.TransactionAuthFastContactlessDeclinedOnHold -> return State.TransactionAuthFastContactlessDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.declinedPayload,
                false,
            )

            is State.TransactionAuthRequired -> return if (response.status == 0) throw UnexpectedResponseForState(
                current,
                response
            ) else State.TransactionAuthCanceled(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.markCanceled(),
                current.transactionConfig,
                response,
            )

            is State.TransactionAuthOfflineAuthFinished -> return State.TransactionOfflineTxCompleted(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )

            else -> throw UnexpectedResponseForState(current, response)
        }

        // Reached only from ResetState, which every other branch either returns from or throws
        // before.
        return current
    }

    /**
     * The use-another-card message is shown only from TransactionInitialized with a zero status;
     * otherwise the state is left unchanged and nothing is thrown.
     */
    private fun onTryOtherCard(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState = if (command.status == 0 && current is State.TransactionInitialized) State.TransactionMessageFromReader(
        current.info,
        current.stats,
        current.configuration,
        current.transaction,
        TransactionPaymentMessagesManager.MessageType.UseAnotherCard,
        current.descriptors,
        current.context
    ) else current

}
