/*
 * Defines how a scanner state change within a discovery session is reported to analytics; the
 * companion invoke returns the internal implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderScanner

interface HeadlessDiscoveryAnalyticsReporter {
    fun report(sessionId: String, old: ReaderScanner.State, current: ReaderScanner.State)

    companion object {
        operator fun invoke(analytics: Analytics): HeadlessDiscoveryAnalyticsReporter =
            HeadlessDiscoveryAnalyticsReporterImpl(analytics)
    }
}
