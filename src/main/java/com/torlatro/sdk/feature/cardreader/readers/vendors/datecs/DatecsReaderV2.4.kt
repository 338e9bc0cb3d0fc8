package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod

// Private handlers that compute the next reader state from a response command received in the current state.
public class DatecsReaderV2 : DatecsReader, MultiTransportReader {
    private val sequence: SequenceNumberImpl

    /**
     * Extends AssertionError, so it is an Error rather than an Exception, and a catch of Exception
     * will not stop it. It is thrown when a response has no transition from the current state.
     */
    class UnexpectedResponseForState(current: ReaderState, response: CroneCommand) : AssertionError("Command $response is not expected in state $current")

    /**
     * Only ConfirmShared reacts; every other state is returned unchanged. On success the whole
     * payload is copied into a new array sized to command.size, so a 16-byte payload yields a
     * 16-byte nonce.
     */
    private fun onNonceShared(current: ReaderState, command: CroneCommand) = if (current !is DatecsReader.State.ConfirmShared) current else if (command.status != 0.toByte()) DatecsReader.State.PairingFailed else DatecsReader.State.NonceShared(ByteArray(command.size).also { bytes -> command.asSequence().forEachIndexed { index, byte -> bytes[index] = byte } })

    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand) = when {
        // Status is checked before the state, so a failed response disconnects even from
        // TransactionCanceling or TransactionCanceled.
        response.status != 0.toByte() ->
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

        // All four PIN and transaction states below build the same TransactionConfirmedByReader,
        // and events restarts with only this response's raw data.
        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                events = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                events = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                events = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.PinEntranceCanceledByReader ->
            DatecsReader.State.TransactionConfirmedByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction.mutate(response.toCvm()),
                descriptors = current.descriptors,
                paymentMethod = response.toPaymentMethod(),
                events = listOf(response.rawData()),
                context = current.context,
            )

        current is DatecsReader.State.TransactionCanceling -> {
            current.transaction.mutate(response.toCvm())
            current
        }

        // A late response after cancellation leaves the state as it is.
        current is DatecsReader.State.TransactionCanceled -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    /**
     * Unlike the other handlers, events is appended to here rather than replaced, so earlier batch
     * events are kept.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand,
        response: CroneCommand,
    ) = DatecsReader.State.TransactionAuthBatchStandby(
        info = current.info,
        stats = current.stats,
        configuration = current.configuration,
        transaction = current.transaction,
        transactionConfig = current.transactionConfig,
        commands = current.commands,
        results = current.results,
        events = current.events + response,
        approvedPayload = current.approvedPayload,
        declinedPayload = current.declinedPayload,
    )

    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand) = when {
        current is DatecsReader.State.OnlinePinEntrance ->
            DatecsReader.State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                events = listOf(response.rawData()),
            )

        // Same target as the branch above, but isOnlinePinCanceledByReader records that the reader
        // ended the PIN entry.
        current is DatecsReader.State.OnlinePinEntranceCanceledByReader ->
            DatecsReader.State.TransactionAuthRequired(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = current.transactionConfig,
                events = listOf(response.rawData()),
                isOnlinePinCanceledByReader = true,
            )

        // Validation has already moved on, so a late completion is ignored rather than treated as
        // unexpected.
        current is DatecsReader.State.TransactionValidating ||
            current is DatecsReader.State.TransactionValidated
        -> current

        else ->
            throw UnexpectedResponseForState(current, response)
    }

    /**
     * The payload must be exactly one byte with status 0; any other shape disconnects, whatever
     * the current state.
     */
    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand) =
        if (!(command.status == 0.toByte() && command.size == 1)) {
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        } else {
            // Byte.toInt sign-extends, so 0x05 gives 5 but 0xFF gives -1.
            val digit = command[0].toInt()
            when {
                // Each branch keeps its own state type and replaces digits with this byte's value;
                // it does not add to the previous value.
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntrance(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                current is DatecsReader.State.PinEntranceCanceledByApp ->
                    DatecsReader.State.PinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntrance(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        transactionConfig = current.transactionConfig,
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                    DatecsReader.State.OnlinePinEntranceCanceledByApp(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = digit,
                        transactionConfig = current.transactionConfig,
                    )

                else ->
                    throw UnexpectedResponseForState(current, command)
            }
        }

    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand) =
        if (command.status != 0.toByte()) {
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
        } else {
            // Only the reader-side PIN states change. App-cancelled states and all other states
            // come back unchanged instead of throwing.
            when {
                current is DatecsReader.State.PinEntrance ->
                    DatecsReader.State.PinEntranceCanceledByReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        descriptors = current.descriptors,
                        context = current.context,
                    )

                current is DatecsReader.State.OnlinePinEntrance ->
                    DatecsReader.State.OnlinePinEntranceCanceledByReader(
                        info = current.info,
                        stats = current.stats,
                        configuration = current.configuration,
                        transaction = current.transaction,
                        digits = current.digits,
                        transactionConfig = current.transactionConfig,
                    )

                current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

                current is DatecsReader.State.PinEntranceCanceledByApp -> current

                else ->
                    current
            }
        }

    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand) = when {
        command.status != 0.toByte() ->
            DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)

        // A new offline PIN entry always starts with digits = 0.
        current is DatecsReader.State.TransactionInitialized ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        current is DatecsReader.State.TransactionMessageFromReader ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        // After the auth batch is done, the PIN is entered online, so the transactionConfig is
        // carried over instead of descriptors and context.
        current is DatecsReader.State.TransactionAuthBatchDone ->
            DatecsReader.State.OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                transactionConfig = current.transactionConfig,
            )

        // A second start while already entering a PIN restarts the entry and resets digits to 0.
        current is DatecsReader.State.PinEntrance ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = 0,
                descriptors = current.descriptors,
                context = current.context,
            )

        (
            current is DatecsReader.State.Unknown ||
                current is DatecsReader.State.TransactionCanceled ||
                current is DatecsReader.State.TransactionCanceling ||
                current is DatecsReader.State.PinEntranceCanceledByApp ||
                current is DatecsReader.State.AttachedToTransport
            ) && current !is DatecsReader.State.TransactionInitializing
        -> throw UnexpectedResponseForState(current, command)

        else -> DatecsReader.State.Disconnecting(ReaderDisconnectionReason.UnexpectedReaderState)
    }

    /**
     * Payload layout: byte 0 is the protocol version, byte 1 the challenge length, then the
     * challenge itself. For example, [2, 3, a, b, c] gives version 2 and challenge [a, b, c].
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand) = when {
        current is DatecsReader.State.Unauthorized ->
            if (command.status != 0.toByte()) {
                DatecsReader.State.PairingFailed
            } else {
                val protocolVersion: Int = command[0].toInt()
                // This signed byte is used as an array size. A value above 127 becomes negative,
                // and ByteArray then throws NegativeArraySizeException.
                val challengeSize = command[1].toInt()
                val challengeBytes = command.asSequence().drop(2).take(challengeSize)
                val challenge = ByteArray(challengeSize)
                // If fewer than challengeSize bytes follow, take yields fewer bytes, and the tail
                // of challenge stays zero-filled.
                challengeBytes.forEachIndexed { index, byte -> challenge[index] = byte }
                DatecsReader.State.PairingStarted(protocolVersion, challenge)
            }

        // A successful key check moves to Unknown; a failed one moves to InvalidKey. States other
        // than these two ignore the response.
        current is DatecsReader.State.VerifyKey ->
            if (command.status != 0.toByte()) DatecsReader.State.InvalidKey
            else DatecsReader.State.Unknown

        else -> current
    }

    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand) = when {
        // The reader refused the app's cancel request, so PIN entry resumes with the digits
        // already counted.
        current is DatecsReader.State.PinEntranceCanceledByApp ->
            DatecsReader.State.PinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context,
            )

        current is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
            DatecsReader.State.OnlinePinEntrance(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

        // The reader already ended the transaction, so this confirmation changes nothing.
        current is DatecsReader.State.TransactionCanceledByReader -> current

        current is DatecsReader.State.TransactionCanceling ->
            if (command.status == 30.toByte()) {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                )
            } else {
                DatecsReader.State.TransactionCanceled(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    reason = current.reason,
                    showFailureMessage = current.showFailureMessage,
                    transactionConfig = current.transactionConfig,
                )
            }

        else ->
            throw UnexpectedResponseForState(current, command)
    }
}
