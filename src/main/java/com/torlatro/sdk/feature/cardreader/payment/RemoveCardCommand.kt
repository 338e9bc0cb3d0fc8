/*
 * Commands that RemoveCardMessageManager sends to a reader after approval. They ask for card
 * status, show a remove-card text with a prompt, or mark the card removed, each tied to a
 * transaction id.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

sealed class RemoveCardCommand: ReaderCommand {
    class GetCardStatus internal constructor(val transactionId: UUID): RemoveCardCommand()

    class ShowRemoveCardMessage internal constructor(
        val transactionId: UUID,
        val message: String,
        val displayPrompt: ReaderPrompt,
    ): RemoveCardCommand()

    class SetCardIsRemoved internal constructor(val transactionId: UUID): RemoveCardCommand()
}
