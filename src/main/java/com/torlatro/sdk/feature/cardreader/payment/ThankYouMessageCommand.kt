/*
 * The reader command that shows a translated thank-you text and prompt for a transaction;
 * ThankYouMessageManager sends it after card removal.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

sealed class ThankYouMessageCommand: ReaderCommand {
    class ShowThankYouMessage internal constructor(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt
    ): ThankYouMessageCommand()
}
