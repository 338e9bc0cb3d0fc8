/*
 * Turns each response from a Datecs card reader into the reader's next state. Each private handler
 * takes the current ReaderState and a CroneCommand and returns a new state without touching any
 * field of the class. When it moves forward it copies the shared info, stats, configuration and
 * transaction into the next state. A nonzero status usually leads to a failure state or to
 * Disconnecting. A response that fits no expected state either leaves the state as it was or
 * throws UnexpectedResponseForState, depending on the handler.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithSerialNumber
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

/**
 * Datecs reader that also offers multiple transports and a serial number, with its response
 * handlers for pairing, PIN, gratuity and transaction steps.
 */
class DatecsReaderV3 :
    DatecsReader,
    MultiTransportReader,
    ReaderWithSerialNumber {

    private val sequence = SequenceNumberImpl()

    /**
     * Only WaitingForGratuity reacts. Status 0 keeps that state so tip entry goes on. Any other
     * status ends at once in GratuityProvided with a zero value and GratuityStatus.GeneralError,
     * keeping the request type, max percentage and cents setting. All other states pass through
     * unchanged.
     */
    private fun onInitGratuity(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.WaitingForGratuity -> {
                if (response.status == 0) {
                    current
                } else {
                    DatecsReader.State.GratuityProvided(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.requestType,
                        current.maxPercentage,
                        current.allowCents,
                        0L,
                        GratuityManager.GratuityStatus.GeneralError
                    )
                }
            }

            else -> current
        }

    /**
     * Valid only while TransactionInitializing; any other state throws. The status is checked
     * before scheduledFailure, so a failed init always gives TransactionInitializationFailed even
     * when a failure was scheduled. A successful init with a scheduled failure goes to
     * TransactionCanceling with false as its last argument.
     */
    private fun onInitTransaction(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        current is DatecsReader.State.TransactionInitializing ->
            if (response.status != 0) {
                DatecsReader.State.TransactionInitializationFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction
                )
            } else if (current.scheduledFailure != null) {
                DatecsReader.State.TransactionCanceling(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.scheduledFailure,
                    false
                )
            } else {
                // Only this path carries descriptors and context forward; the failure and cancel
                // states are built without them.
                DatecsReader.State.TransactionInitialized(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.descriptors,
                    current.context
                )
            }

        else -> throw UnexpectedResponseForState(
            current,
            response
        )
    }

    /**
     * Outside ConfirmShared the response is ignored. Inside it, status 0 yields the nonce and any
     * other status yields PairingFailed.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand) =
        if (current !is DatecsReader.State.ConfirmShared) {
            current
        } else {
            when {
                command.status == 0 -> {
                    // the nonce buffer has the command's size; payload bytes are copied into it
                    val nonce = ByteArray(command.size)
                    // Copies each payload byte to its own index in the new array, so NonceShared
                    // gets a fresh buffer rather than the command.
                    command.asSequence().forEachIndexed { index, byte -> nonce[index] = byte }
                    DatecsReader.State.NonceShared(nonce)
                }

                else -> DatecsReader.State.PairingFailed
            }
        }

    /**
     * The response content is not read. Moving from Finishing to Finished keeps transactionConfig
     * and onlineAuthEvent so later handlers can still see them.
     */
    private fun onOfflineAuthFinished(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        current is DatecsReader.State.TransactionAuthOfflineAuthFinishing ->
            DatecsReader.State.TransactionAuthOfflineAuthFinished(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )

        else -> current
    }

    /**
     * The status is tested before the state, so a nonzero status disconnects from any state, even
     * a canceled one. The four pre-confirmation states map to the same
     * TransactionConfirmedByReader. That state holds the transaction updated with the response's
     * CVM, the payment method parsed from the response and a one-item list with the raw response.
     */
    private fun onOnlineAuthRequired(
        current: ReaderState,
        response: CroneCommand
    ) = when {
        response.status != 0 -> DatecsReader.State.Disconnecting(
            ReaderDisconnectionReason.UnexpectedReaderState
        )

        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        current is DatecsReader.State.PinEntranceCanceledByReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                current.info,
                current.stats,
                current.configuration,
                current.transaction.mutate(response.toCvm()),
                current.descriptors,
                response.toPaymentMethod(),
                listOf(response.rawData()),
                current.context
            )

        // While canceling, the state is kept, but the response's CVM is still passed to
        // transaction.mutate.
        current is DatecsReader.State.TransactionCanceling -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        current is DatecsReader.State.TransactionCancelingNoUI -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        current is DatecsReader.State.TransactionCanceled -> {
            current // ignore
        }

        // An online-auth request that arrives after offline auth has finished moves to
        // TransactionAuthOfflineTxCompleteFailed, keeping transactionConfig and onlineAuthEvent.
        current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
            DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.transactionConfig,
                current.onlineAuthEvent
            )
        }

        else -> throw UnexpectedResponseForState(
            current,
            response
        )
    }

    /**
     * Appends the response to the batch's events with a list plus, and moves to
     * TransactionAuthBatchStandby. Commands, results, both payloads and the cached order data
     * carry over unchanged. Any state passed in must already be a TransactionAuthBatch.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand,
        response: CroneCommand
    ): ReaderState {
        return DatecsReader.State.TransactionAuthBatchStandby(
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

    /**
     * Completing online PIN leads to TransactionAuthRequired holding the raw response. From a
     * normal entry, the cached order data is kept. From an entry the reader canceled, null and
     * true are passed in its place.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.TransactionAuthRequired(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    listOf(response.rawData()),
                    current.cachedOrderApiData
                )

            current is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
                DatecsReader.State.TransactionAuthRequired(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    listOf(response.rawData()),
                    null,
                    true
                )

            (current is DatecsReader.State.TransactionValidating) -> current
            // If the completion arrives once validation has begun, it is ignored. Any other
            // unlisted state throws.
            current is DatecsReader.State.TransactionValidated -> current

            else -> throw UnexpectedResponseForState(
                current,
                response
            )
        }

    /**
     * The payload must have status 0 and exactly one byte. Anything else disconnects whatever the
     * state.
     */
    private fun onPinDigitEntered(
        current: ReaderState,
        command: CroneCommand
    ) = when {
        command.status == 0 && command.size == 1 -> {
            // The byte is stored in the digits position of the rebuilt state and replaces the
            // previous value rather than adding to it. For example, a one-byte payload of 3 in
            // PinEntrance rebuilds PinEntrance with 3 there. onPinEntranceStarted resets it to 0.
            val digit = command[0]

            when {
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntrance(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.descriptors,
                        current.context
                    )

                current is DatecsReader.State.PinEntranceCanceledByApp ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.descriptors,
                        current.context
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntrance(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.transactionConfig,
                        current.cachedOrderApiData
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        digit,
                        current.transactionConfig
                    )

                // A digit event after offline auth has finished gives the same TxCompleteFailed
                // state as a late online-auth request.
                current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
                    DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                        current.info,
                        current.stats,
                        current.configuration,
                        current.transaction,
                        current.transactionConfig,
                        current.onlineAuthEvent
                    )
                }

                (current is DatecsReader.State.Disconnecting) -> current

                else -> throw UnexpectedResponseForState(
                    current,
                    command
                )
            }
        }

        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * A nonzero status disconnects. Otherwise a reader-side cancel keeps the entered digits and
     * moves the offline or online PIN entry to its CanceledByReader state. Unlike the other PIN
     * handlers, unlisted states are returned unchanged instead of throwing.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand) =
        when {
            command.status != 0 ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

            current is DatecsReader.State.PinEntrance ->
                DatecsReader.State.PinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.descriptors,
                    current.context
                )

            current is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.OnlinePinEntranceCanceledByReader(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.digits,
                    current.transactionConfig
                )

            // Entry the app has already canceled stays in that state; the reader's cancel adds
            // nothing.
            current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

            current is DatecsReader.State.PinEntranceCanceledByApp -> current

            else -> current
        }

    /**
     * The status is checked first, and a nonzero status disconnects. Starting PIN entry always
     * sets the digit value to 0. That includes a restart while already in PinEntrance, which
     * clears any digits entered before.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) =
        when {
            command.status != 0 ->
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

            current is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )

            current is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )

            // After the auth batch is done, PIN entry goes online: OnlinePinEntrance holding
            // transactionConfig and cached order data instead of descriptors and context.
            current is DatecsReader.State.TransactionAuthBatchDone ->
                DatecsReader.State.OnlinePinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.transactionConfig,
                    current.cachedOrderApiData
                )

            current is DatecsReader.State.PinEntrance -> {
                DatecsReader.State.PinEntrance(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    0,
                    current.descriptors,
                    current.context
                )
            }

            current is DatecsReader.State.TransactionAuthOfflineAuthFinished -> {
                DatecsReader.State.TransactionAuthOfflineTxCompleteFailed(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.transactionConfig,
                    current.onlineAuthEvent
                )
            }

            // In these states a PIN start is out of order, so the reader is disconnected rather
            // than the handler throwing.
            current is DatecsReader.State.Unknown ||
                current is DatecsReader.State.TransactionCanceled ||
                current is DatecsReader.State.TransactionCanceling ||
                current is DatecsReader.State.TransactionCancelingNoUI ||
                current is DatecsReader.State.PinEntranceCanceledByApp ||
                current is DatecsReader.State.AttachedToTransport ||
                current is DatecsReader.State.TransactionInitializing -> {
                DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
            }

            // Already disconnecting, so the state is kept. Any state not listed above throws.
            current is DatecsReader.State.Disconnecting -> current

            else -> throw UnexpectedResponseForState(
                current,
                command
            )
        }

    /**
     * Handles the pairing start while Unauthorized and the key check while VerifyKey; every other
     * state ignores the response.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand) =
        when {
            current is DatecsReader.State.Unauthorized -> {
                // Byte 0 (mac) and byte 1 (sub key length) must both exist, so fewer than two
                // bytes or a nonzero status fails pairing.
                if (command.status != 0 || command.size < 2) {
                    DatecsReader.State.PairingFailed
                } else {
                    // byte 1 holds the sub key length, the sub key follows from byte 2
                    val subKeyLength = command.get(1).toInt()
                    // Byte.toInt keeps the sign, so length bytes above 127 become negative and are
                    // rejected here. For a 10-byte payload, a length of 8 takes bytes 2 to 9,
                    // while a length of 9 is more than the 8 bytes left and fails.
                    if (subKeyLength < 0 || subKeyLength > command.size - 2) {
                        DatecsReader.State.PairingFailed
                    } else {
                        val subKeyBytes = command
                            .asSequence()
                            .drop(2)
                            .take(subKeyLength)
                        // The array has exactly subKeyLength slots, and take yields at most that
                        // many bytes, so the copy stays in bounds.
                        val subKey = ByteArray(subKeyLength)
                        subKeyBytes.forEachIndexed { index, byte -> subKey[index] = byte }
                        DatecsReader.State.PairingStarted(
                            mac = command.get(0),
                            subKey = subKey
                        )
                    }
                }
            }

            // A nonzero status means the stored key was rejected. Status 0 moves to Unknown.
            current is DatecsReader.State.VerifyKey -> {
                if (command.status != 0) {
                    DatecsReader.State.InvalidKey
                } else {
                    DatecsReader.State.Unknown
                }
            }

            else -> current
        }

    /**
     * Tip completion is parsed the same way whether tipping was in progress or showing an amount
     * error, passing on the request parameters.
     */
    private fun onTippingCompleted(current: ReaderState, response: CroneCommand) =
        when {
            current is DatecsReader.State.WaitingForGratuity -> {
                parseToGratuityProvided(
                    response,
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents
                )
            }

            current is DatecsReader.State.ShowingTippingAmountError ->
                parseToGratuityProvided(
                    response,
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    current.requestType,
                    current.maxPercentage,
                    current.allowCents
                )

            // If the tip finishes while the gratuity is being canceled, the transaction is
            // declined with null and the cancel reason.
            current is DatecsReader.State.CancelingGratuity -> {
                DatecsReader.State.TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    current.reason
                )
            }

            else -> current
        }

    /**
     * Extends AssertionError, which is an Error and not an Exception, so a catch of Exception does
     * not stop it. The message names both the command and the state.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) :
            AssertionError("Command $response is not expected in state $current")
}
