/*
 * Defines the closed set of commands a transaction authorizer sends over the reader, each a
 * subtype of ReaderCommand. Most carry a UUID id, while the fast contactless decline-on-hold and
 * restart commands and both offline commands carry a TransactionInfo instead. Because the
 * interface is sealed, a when over these commands can be exhaustive, so adding a subtype forces
 * every such when in the module to handle it.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import java.util.UUID

internal sealed interface TransactionAuthorizerReaderCommand : ReaderCommand {

    /**
     * Groups several parametrised commands under one config; the approved and declined payloads
     * and the cached order data default to null, so a batch may carry none of them.
     */
    class Batch(
        val id: UUID,
        val commands: List<ParametrisedCommand>,
        val transactionConfig: TransactionConfig,
        val approvedPayload: TransactionApprovedPayload? = null,
        val declinedPayload: TransactionDeclinedPayload? = null,
        val cachedOrderApiData: CachedOrderApiData? = null,
    ) : TransactionAuthorizerReaderCommand

    /**
     * Holds a ParametrisedCommand.Builder, not a built ParametrisedCommand as Batch does.
     */
    class RunCommand(
        val id: UUID,
        val command: ParametrisedCommand.Builder
    ) : TransactionAuthorizerReaderCommand

    class BatchDone(val id: UUID) : TransactionAuthorizerReaderCommand
    /**
     * sendAbort defaults to false, so a sender must set it explicitly to ask for an abort.
     */
    class Failed(
        val id: UUID,
        val reason: TransactionFailureReason,
        val sendAbort: Boolean = false,
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessRequest(val id: UUID) : TransactionAuthorizerReaderCommand
    class FastContactlessApproveOnHold(
        val id: UUID,
        val approvedPayload: TransactionApprovedPayload,
    ) : TransactionAuthorizerReaderCommand
    class FastContactlessAbort(
        val id: UUID,
        val failureReason: TransactionFailureReason
    ) : TransactionAuthorizerReaderCommand
    class FastContactlessCompletedDetachedFromReader(
        val id: UUID,
        val approvedPayload: TransactionApprovedPayload
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessDeclinedOnHold(
        val transaction: TransactionInfo,
        val declinedPayload: TransactionDeclinedPayload,
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessRestart(
        val transaction: TransactionInfo,
        val failureReason: TransactionFailureReason,
    ) : TransactionAuthorizerReaderCommand

    class FastContactlessFailed(
        val id: UUID,
        val reason: TransactionFailureReason
    ) : TransactionAuthorizerReaderCommand

    /**
     * Both offline commands take the online auth event as a list of raw byte arrays, together with
     * the transaction and its config.
     */
    class FinishOfflineAuth(
        val transaction: TransactionInfo,
        val transactionConfig: TransactionConfig,
        val onlineAuthEvent: List<ByteArray>
    ) : TransactionAuthorizerReaderCommand

    class OfflineParseOnlineAuthEvent(
        val transaction: TransactionInfo,
        val transactionConfig: TransactionConfig,
        val onlineAuthEvent: List<ByteArray>
    ) : TransactionAuthorizerReaderCommand
}
