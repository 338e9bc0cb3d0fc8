package com.torlatro.sdk.feature.cardreader.payment.offline.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo

interface StoreAndForwardAnalyticsReporter {
    fun report(event: Event)

    /**
     * Sealed, so a `when` over Event without an else branch must list every subclass, and adding
     * an event breaks such call sites until they handle it.
     */
    sealed class Event {
        class StoreAndForwardCancelledBySDK(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val reason: String,
        ) : Event()


        class StoreAndForwardStoredTransaction(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val localTransactionId: String,
            val sdkApproved: Boolean,
            val sdkDeclineReason: String? = null,
            val totalOfflineCount: Long? = null,
            val totalOfflineAmount: Long? = null,
        ) : Event()

        class StoreAndForwardFailedStore(
            val transactionInfo: PurchaseInfo,
            val readerInfo: CardReaderInfo,
            val localTransactionId: String,
            val sdkApproved: Boolean,
            val storeFailedReason: String? = null,
        ) : Event()


        // Every field is nullable with a default, so this event can be reported with no arguments.
        class StoreAndForwardFailedForward(
            val paymentSessionId: String? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        class StoreAndForwardUploadedTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String? = null,
            val sdkApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        // Unlike the forward events, localTransactionId is required here.
        class StoreAndForwardProcessedByBackend(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val beApproved: Boolean? = null,
            val forwardAttempts: Int? = null,
        ) : Event()

        class StoreAndForwardDeletedTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null,
        ) : Event()

        class StoreAndForwardExceededLimit(
            val transactionInfo: PurchaseInfo,
            val reason: String? = null,
        ) : Event()

        class StoreAndForwardDeletedExpiredTransaction(
            val paymentSessionId: String? = null,
            val localTransactionId: String,
            val sdkApproved: Boolean? = null,
            val retentionPeriod: Long? = null,
        ) : Event()

        // Both limits are nullable but have no default, so callers must pass each one, even as
        // null.
        class StoreAndForwardSetLimits(
            val maxTotalAmount: Long?,
            val maxTxAmount: Long?,
        ) : Event()

        // Carries no data; every report of it is the same single instance.
        object StoreAndForwardObservedForwardResult : Event()
    }

    /**
     * The companion is itself a function from Analytics, so
     * StoreAndForwardAnalyticsReporter(analytics) reads like a constructor call; each call builds
     * a new implementation.
     */
    companion object : (Analytics) -> StoreAndForwardAnalyticsReporter {
        override fun invoke(analytics: Analytics): StoreAndForwardAnalyticsReporter =
            StoreAndForwardAnalyticsReporterImpl(analytics)
    }
}
