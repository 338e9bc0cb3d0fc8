/*
 * Defines the closed set of commands the transaction state machine sends to a reader, each
 * implementing ReaderCommand. Start carries the TransactionInfo and no id, while every later
 * command carries a UUID id, so an id must exist before any of them can be built. Signature,
 * accessibility and completion steps each have their own command type carrying just the data that
 * step needs.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt

import java.util.UUID

/**
 * Commands requested to readers in Transaction state machine
 */

internal sealed class TransactionReaderCommands : ReaderCommand {
    class Start(val transaction: TransactionInfo) : TransactionReaderCommands()

    class Approved(
        val id: UUID,
        val payload: TransactionApprovedPayload,
    ) : TransactionReaderCommands()

    class RequireSignature(
        val id: UUID,
        val message: String,
        val merchantInfo: MerchantInfo,
        val payload: TransactionApprovedPayload,
        val readerPrompt: ReaderPrompt,
    ) : TransactionReaderCommands()

    class SignatureCollected(
        val id: UUID,
        val signature: Signature,
    ) : TransactionReaderCommands()

    /**
     * showFailureMessage defaults to true, so a caller that omits it gets true; pass false
     * explicitly to change it.
     */
    class Cancel(
        val id: UUID,
        val reason: TransactionFailureReason,
        val showFailureMessage: Boolean = true,
    ) : TransactionReaderCommands()

    class RequestAccessibilityMode(
        val id: UUID,
        val type: AccessibilityModeType,
    ) : TransactionReaderCommands()

    /**
     * Unlike RequestAccessibilityMode, this also carries the AccessibilityModeConfig to apply for
     * the given type.
     */
    class ConfigureAccessibilityMode(
        val id: UUID,
        val type: AccessibilityModeType,
        val config: AccessibilityModeConfig,
    ) : TransactionReaderCommands()

    class CancelAccessibilityModeConfiguration(
        val id: UUID,
    ) : TransactionReaderCommands()

    class Complete(
        val id: UUID,
    ) : TransactionReaderCommands()
}
