package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Turns incoming reader responses into new reader states.
 */
class DatecsReaderTouchV2Reducers(
    private val reader: DatecsReaderTouchV2
) {
    private fun onDisplayText(current: ReaderState, command: CroneCommand): ReaderState {
        // Any non-zero status on a display-text reply disconnects, whatever the current state; the
        // state table below only runs on success.
        if (command.status != 0) return Disconnecting()

        return when (current) {
            is ConfigurationStarting -> ConfigurationStarted(current.info, current.configurationContext)
            is ConfigurationFailing -> ConfigurationFailed(current.info, current.error)
            is SwitchingToReady -> Ready(current.info, current.stats, current.configuration)
            is SwitchingToWaitingForAmount -> WaitingForAmount(current.info, current.stats, current.configuration)
            is ShowingPaymentCanceledMessage -> PaymentCanceledMessageShown(current.info, current.stats, current.configuration, current.transaction, current.reason)
            is DisplayApprovedMessage -> ShowingApprovedMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is ShowingThankYouMessage -> ThankYouMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            is SwitchingToUpdating -> UpdateStarted(current.info, current.stats, current.configuration)

            is ShowingGratuityErrorMessage -> {
                // A stored failure wins over the error message: the transaction is declined with
                // that failure, and the message-shown state is only reached when failure is null.
                current.failure?.let { failure ->
                    TransactionDeclined(current.info, current.stats, current.configuration, current.transaction, null, failure)
                } ?: GratuityErrorMessageShown(current.info, current.stats, current.configuration, current.transaction, current.requestType, current.error)
            }

            is ShowingWaitingForInstallmentMessage -> {
                // Same rule as the gratuity case: with no failure the flow continues to
                // installment selection, otherwise it is declined.
                if (current.failure == null) {
                    WaitingForInstallment(current.info, current.stats, current.configuration, current.transaction, current.options)
                } else {
                    TransactionDeclined(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        null,
                        current.failure
                    )
                }
            }

            is ShowingRemoveCardMessage -> RemoveCardMessageShown(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.payload
            )

            else -> current
        }
    }

    /**
     * Collects one descriptor reply per batch command. A reply while canceled turns the fetch into
     * a decline carrying the cancel reason.
     */
    private fun onFetchDescriptorsResponse(
        current: DatecsDescriptorsFetcherStates,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        // A reply that arrives with no outstanding command, or whose sequence differs from the
        // command's, is ignored. This keeps a stale or out-of-order reply from being appended to
        // the results.
        command ?: return current
        if (command.sequence != response.sequence) return current
        return when (current) {
            is FetchDescriptorsBatch -> FetchDescriptorsBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.commands,
                current.results + response.rawData()
            )

            is FetchDescriptorsCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )

            else -> current
        }
    }

    /**
     * Same sequence matching as the descriptor fetch. Each matched reply appends its raw data, so
     * results follow arrival order.
     */
    private fun onFetchUpdateDescriptorsResponse(
        current: FetchUpdateDescriptorsBatch,
        command: CroneCommand?,
        response: CroneCommand
    ): ReaderState {
        command ?: return current
        if (command.sequence != response.sequence) return current

        return FetchUpdateDescriptorsBatch(
            current.info,
            current.configuration,
            current.commands,
            current.results + response.rawData(),
            current.context
        )
    }

    /**
     * Only TransactionInitializing expects this reply; any other state throws.
     */
    private fun onInitTransaction(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        // Status 0 means the reader accepted the init; any other status fails initialization
        // without disconnecting.
        return when (current) {
            is TransactionInitializing -> {
                when (command.status) {
                    0 -> {
                        // The reader accepted the init, but a failure recorded while it was
                        // pending takes precedence, so the transaction goes to canceling instead
                        // of initialized.
                        if (current.scheduledFailure == null) {
                            TransactionInitialized(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.descriptors,
                                current.context
                            )
                        } else {
                            TransactionCanceling(
                                current.info,
                                current.stats,
                                current.configuration,
                                current.transaction,
                                current.scheduledFailure,
                                false
                            )
                        }
                    }

                    else -> TransactionInitializationFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                    )
                }
            }

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    private fun onOfflineAuthFinished(
        current: ReaderState,
        response: CroneCommand,
    ): ReaderState {
        // The offline-auth-finished reply only moves the finishing state forward; in every other
        // state it is dropped.
        return when (current) {
            is TransactionAuthOfflineAuthFinishing -> TransactionAuthOfflineAuthFinished(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
            )

            else -> current
        }
    }

    /**
     * Every pre-auth state moves to confirmed-by-reader with the CVM applied to the transaction,
     * the payment method taken from the reply, and the raw reply as the only result.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        return when {
            // Status is checked before the state, so a failed reply disconnects even from states
            // that would otherwise throw.
            response.status != 0 -> Disconnecting()

            current is TransactionInitialized -> TransactionConfirmedByReader(
                current.info, current.stats, current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            current is TransactionMessageFromReader -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            current is PinEntrance -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            current is PinEntranceCanceledByReader -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            current is PaymentAppSelected -> TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()), current.context,
            )

            // The canceling state is returned as the same instance, so the cancel already under
            // way stays in force; only the transaction is touched.
            current is TransactionCanceling -> current.apply {
                transaction.mutate(response.toCvm())
            }

            current is TransactionCancelingNoUI -> current.apply {
                transaction.mutate(response.toCvm())
            }

            // An online-auth request arriving after offline auth has finished ends in the offline
            // tx-complete failure state instead of a confirmation.
            current is TransactionAuthOfflineAuthFinished -> TransactionAuthOfflineTxCompleteFailed(
                current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
            )

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    private fun onOnlineAuthResponse(
        current: TransactionAuthBatch,
        command: CroneCommand,
        response: CroneCommand
    ): ReaderState {
        // The reply is appended to events; commands and results stay as they were, and the batch
        // moves to standby.
        return TransactionAuthBatchStandby(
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
    }

    private fun onOnlinePinCompleted(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        // A reader-canceled online PIN still asks for auth, but passes null for the cached order
        // data and sets the trailing flag to true.
        return when (current) {
            is OnlinePinEntrance -> TransactionAuthRequired(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, listOf(response.rawData()), current.cachedOrderApiData
            )

            is OnlinePinEntranceCanceledByReader -> TransactionAuthRequired(
                current.info, current.stats, current.configuration, current.transaction,
                current.transactionConfig, listOf(response.rawData()), null, true
            )

            // Validation is already under way; the response changes nothing
            is TransactionValidating, is TransactionValidated -> current

            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Only SelectingPaymentApp expects a successful selection reply.
     */
    private fun onPaymentAppSelected(
        current: ReaderState,
        response: CroneCommand
    ): ReaderState {
        return when {
            // The reply must be both valid and status 0. Anything else disconnects rather than
            // throwing, even in an unexpected state.
            response.isValid && response.status == 0 -> {
                when (current) {
                    is SelectingPaymentApp -> PaymentAppSelected(
                        current.info, current.stats, current.configuration,
                        current.transaction, current.descriptors, current.context
                    )

                    else -> throw UnexpectedResponseForState(current, response)
                }
            }

            else -> Disconnecting()
        }
    }

    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return when {
            // A successful reply must carry exactly one element, and that element becomes the new
            // digits value. Any other size disconnects before command[0] is read.
            command.status != 0 || command.size != 1 -> Disconnecting()

            else -> {
                val digits = command[0]
                when (current) {
                    is PinEntrance -> PinEntrance(
                        current.info, current.stats, current.configuration,
                        current.transaction, digits, current.descriptors, current.context
                    )

                    is OnlinePinEntrance -> OnlinePinEntrance(
                        current.info, current.stats, current.configuration, current.transaction,
                        digits, current.transactionConfig, current.cachedOrderApiData
                    )

                    is PinEntranceCanceledByApp -> PinEntranceCanceledByApp(
                        current.info, current.stats, current.configuration,
                        current.transaction, digits, current.descriptors, current.context
                    )

                    is OnlinePinEntranceCanceledByApp -> OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digits,
                        current.transactionConfig
                    )

                    is TransactionAuthOfflineAuthFinished -> TransactionAuthOfflineTxCompleteFailed(
                        current.info, current.stats, current.configuration, current.transaction, current.transactionConfig, current.onlineAuthEvent
                    )

                    else -> throw UnexpectedResponseForState(current, command)
                }
            }
        }
    }

    /**
     * Reader-side PIN cancel maps each PIN state to its reader-canceled variant, carrying the
     * digits entered so far.
     */
    private fun onPinEntranceCanceled(
        current: ReaderState,
        command: CroneCommand
    ): ReaderState {
        return when {
            command.status != 0 -> Disconnecting()

            current is PinEntrance -> PinEntranceCanceledByReader(
                current.info, current.stats, current.configuration, current.transaction,
                current.digits, current.descriptors, current.context,
            )

            current is OnlinePinEntrance -> OnlinePinEntranceCanceledByReader(
                current.info, current.stats, current.configuration,
                current.transaction, current.digits, current.transactionConfig
            )

            // A reader-side cancel does not override a cancel the app already started; the
            // app-cancel state is kept.
            current is PinEntranceCanceledByApp -> current

            else -> current
        }
    }

}
