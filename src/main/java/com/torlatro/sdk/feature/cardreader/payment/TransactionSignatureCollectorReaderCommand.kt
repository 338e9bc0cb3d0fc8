/*
 * Declares a reader command type whose one variant, Failed, carries a transaction UUID and a
 * failure reason.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

interface TransactionSignatureCollectorReaderCommand : ReaderCommand {

    class Failed(
        val transactionId: UUID,
        val reason: TransactionFailureReason
    ) : TransactionSignatureCollectorReaderCommand
}
