/*
 * Declares the analytics sink for card-reader transactions. Callers report state transitions as
 * old and new pairs, or as discrete Events such as abort and recovery outcomes, tipping progress
 * and offline fallback. The companion object is itself a function of Analytics, user config state
 * and an EventsLoop, delegated to the TransactionAnalyticsReporterImpl constructor, so
 * TransactionAnalyticsReporter(analytics, config, loop) builds an instance.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

internal interface TransactionAnalyticsReporter {

    fun report(old: Transaction.State, new: Transaction.State)
    fun report(event: Event)

    /**
     * Event is sealed, so a when over Event inside an implementation can be exhaustive without an
     * else branch.
     */
    sealed class Event {
        class AbortTransactionResult(
            val clientSessionId: String,
            val result: Boolean
        ) : Event()

        class RecoverTransactionResult(
            val transactionUuid: String,
            val isSuccess: Boolean,
            val transactionStatus: String?
        ) : Event()

        class FcCompletedDetachedFromReader(
            val info: PurchaseInfo
        ) : Event()

        class TippingInProgressEvent(
            val tippingEvent: TippingEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo,
        ) : Event()

        class TippingCompletedTrackEvent(
            val gratuityStatus: GratuityManager.GratuityStatus,
            val tippingCompletedEvent: TippingCompletedEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo,
        ) : Event()

        class OfflineFallbackTriggered(
            val reason: String,
            val purchaseInfo: PurchaseInfo,
        ) : Event()
    }

    /**
     * The invocation arguments go to TransactionAnalyticsReporterImpl in the same order:
     * Analytics, then State, then EventsLoop.
     */
    companion object : (
        Analytics,
        State<UserConfig?>,
        EventsLoop,
    ) -> TransactionAnalyticsReporter by ::TransactionAnalyticsReporterImpl
}
