/*
 * Defines two reader commands for an approved transaction, keyed by its UUID: one carries the
 * message and prompt to display, the other marks it shown.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

/**
 * Sealed, so a when over these commands can cover both subclasses without an else branch.
 */
sealed class TransactionApprovedMessageCommand : ReaderCommand {
    class ShowApprovedMessage(val transactionId: UUID, val message: String, val readerPrompt: ReaderPrompt) : TransactionApprovedMessageCommand()
    class SetApprovedMessageShown(val transactionId: UUID) : TransactionApprovedMessageCommand()
}
