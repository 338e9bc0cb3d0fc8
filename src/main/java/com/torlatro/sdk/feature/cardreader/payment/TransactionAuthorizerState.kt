package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.CachedOrderApiData
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.offline.receipt.OfflineReceiptData

/**
 * Every state here is also a TransactionReaderStates.Authorizing, so code matching on that type
 * receives all of them.
 */
internal sealed interface TransactionAuthorizerState : TransactionReaderStates.Authorizing {

    /**
     * Unlike the nullable fields of the Batch command, these getters have non-null return types,
     * so every implementation must return a value.
     */
    interface Batch : TransactionAuthorizerState {

        fun getCommands(): List<ParametrisedCommand>

        fun getResults(): List<ByteArray>

        fun getApprovedPayload(): TransactionApprovedPayload

        fun getDeclinedPayload(): TransactionDeclinedPayload

        fun getCachedOrderApiData(): CachedOrderApiData
    }

    interface Required : TransactionAuthorizerState {

        fun getCachedOrderApiData(): CachedOrderApiData

        fun getResponse(): List<ByteArray>
    }

    interface BatchDone : TransactionAuthorizerState {
        fun getApprovedPayload(): TransactionApprovedPayload

        fun getDeclinedPayload(): TransactionDeclinedPayload

        fun getCachedOrderApiData(): CachedOrderApiData
    }

    interface FastContactlessRequestSent : TransactionAuthorizerState

    interface FastContactlessApproveOnHold : TransactionAuthorizerState {
        fun getApprovedPayload(): TransactionApprovedPayload
        fun isDetachedFromReader(): Boolean
    }

    interface FastContactlessApproved : TransactionAuthorizerState {
        fun getApprovedPayload(): TransactionApprovedPayload
        fun isDetachedFromReader(): Boolean
    }

    /**
     * Even in these failure states, the approved payload stays available.
     */
    interface FastContactlessFinishTxFailed : TransactionAuthorizerState {
        fun getApprovedPayload(): TransactionApprovedPayload
    }

    interface FastContactlessDisplayApprovedMessageFailed : TransactionAuthorizerState {
        fun getApprovedPayload(): TransactionApprovedPayload
    }

    interface FastContactlessDeclinedOnHold : TransactionAuthorizerState {
        fun getDeclinedPayload(): TransactionDeclinedPayload
        fun isDetachedFromReader(): Boolean
    }

    interface FastContactlessDeclined : TransactionAuthorizerState {
        fun getDeclinedPayload(): TransactionDeclinedPayload
        fun isDetachedFromReader(): Boolean
    }

    /**
     * The offline states expose the same List<ByteArray> type as the onlineAuthEvent of the
     * FinishOfflineAuth and OfflineParseOnlineAuthEvent commands.
     */
    interface OfflineAuthFinishing : TransactionAuthorizerState {
        fun getOnlineAuthEvent(): List<ByteArray>
    }

    interface OfflineAuthFinished : TransactionAuthorizerState {
        fun getOnlineAuthEvent(): List<ByteArray>
    }

    interface OfflineTxCompleted : TransactionAuthorizerState {
        fun getOnlineAuthEvent(): List<ByteArray>
    }

    interface OfflineTxCompleteFailed : TransactionAuthorizerState {
        fun getOnlineAuthEvent(): List<ByteArray>
    }

    /**
     * Of the offline states, only this one also exposes a parsed OfflineReceiptData.
     */
    interface OfflineParseOnlineAuthEventDone : TransactionAuthorizerState {
        fun getOnlineAuthEvent(): List<ByteArray>
        fun getResult(): OfflineReceiptData
    }
}
