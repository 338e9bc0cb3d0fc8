/*
 * Commands sent to a reader for the canceled-payment message; the one subtype carries the
 * transaction id, display text and an optional prompt.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import java.util.UUID

sealed class PaymentCanceledMessageCommand : ReaderCommand {

    class ShowPaymentCanceledMessage(
        val transactionId: UUID,
        val message: String,
        val readerPrompt: ReaderPrompt?
    ) : PaymentCanceledMessageCommand()
}
