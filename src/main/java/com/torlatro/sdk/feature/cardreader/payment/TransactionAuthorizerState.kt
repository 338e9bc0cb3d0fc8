/*
 * Describes the states a transaction passes through while being authorized, as interfaces under
 * TransactionReaderStates.Authorizing. They cover batch runs, fast contactless hold, approval,
 * decline and failure, and offline auth finishing, completion and receipt parsing. Many mirror a
 * command in TransactionAuthorizerReaderCommand and expose the same payloads or online auth event.
 * Being interfaces, they fix only what each state exposes, and implementing classes supply the
 * values.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData

internal interface TransactionAuthorizerState : TransactionReaderStates.Authorizing {

    /**
     * Like the Batch command, the payloads and cached order data may be absent.
     */
    interface Batch : TransactionAuthorizerState {

        val commands: List<ParametrisedCommand>

        /**
         * Raw byte array results of the batch, kept as a separate list from commands.
         */
        val results: List<ByteArray>

        val approvedPayload: TransactionApprovedPayload?

        val declinedPayload: TransactionDeclinedPayload?

        val cachedOrderApiData: CachedOrderApiData?
    }

    /**
     * Unlike Batch and BatchDone, it carries no payloads, only optional cached order data and a
     * non-null response list.
     */
    interface Required : TransactionAuthorizerState {

        val cachedOrderApiData: CachedOrderApiData?

        val response: List<ByteArray>
    }

    interface BatchDone : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload?

        val declinedPayload: TransactionDeclinedPayload?

        val cachedOrderApiData: CachedOrderApiData?
    }

    interface FastContactlessRequestSent : TransactionAuthorizerState

    interface FastContactlessApproveOnHold : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        /**
         * The approve-on-hold, approved, declined-on-hold and declined states each carry this flag
         * next to their payload.
         */
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessApproved : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    /**
     * Both failure states keep the non-null approved payload, so the approval data stays available
     * after finishing the transaction or showing the approved message fails.
     */
    interface FastContactlessFinishTxFailed : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
    }

    interface FastContactlessDisplayApprovedMessageFailed : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
    }

    interface FastContactlessDeclinedOnHold : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessDeclined : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }

    /**
     * This and the next three offline states hold only the online auth event list;
     * OfflineParseOnlineAuthEventDone holds it too and adds the parsed OfflineReceiptData.
     */
    interface OfflineAuthFinishing : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineAuthFinished : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineTxCompleted : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineTxCompleteFailed : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
    }

    interface OfflineParseOnlineAuthEventDone : TransactionAuthorizerState {
        val onlineAuthEvent: List<ByteArray>
        val result: OfflineReceiptData
    }
}
