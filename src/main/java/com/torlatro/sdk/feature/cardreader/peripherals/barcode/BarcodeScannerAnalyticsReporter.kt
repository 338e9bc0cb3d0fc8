/*
 * Declares how barcode scanner state changes are reported to analytics, with a factory that ties a
 * reporter to one scanner id.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics

interface BarcodeScannerAnalyticsReporter {
    fun report(old: BarcodeScanner.State, state: BarcodeScanner.State)

    companion object {
        fun create(id: String, analytics: Analytics): BarcodeScannerAnalyticsReporter =
            BarcodeScannerAnalyticsReporterImpl(id, analytics)
    }
}
