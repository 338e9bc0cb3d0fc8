/*
 * Commands sent to a reader during validation: mark a transaction as validated with its approved
 * payload, fail it with a reason, or restart it with the failure reason that caused the restart.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

interface TransactionValidatorStateReaderCommand : ReaderCommand {
    class SetValidated(val id: UUID, val payload: TransactionApprovedPayload) : TransactionValidatorStateReaderCommand
    class Failed(val id: UUID, val reason: TransactionFailureReason) : TransactionValidatorStateReaderCommand
    class Restart(val transaction: TransactionInfo, val failureReason: TransactionFailureReason) : TransactionValidatorStateReaderCommand
}
