/*
 * Sends one analytics event each time a scanner's state enters BarcodeScanned, tagging it with the
 * scanner id and an SDK version key.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp

import org.json.JSONObject

internal class BarcodeScannerAnalyticsReporterImpl(
    private val id: String,
    private val analytics: Analytics
) : BarcodeScannerAnalyticsReporter {
    override fun report(old: BarcodeScanner.State, state: BarcodeScanner.State) {
        // Only the move into BarcodeScanned counts, so a BarcodeScanned followed by another
        // BarcodeScanned reports nothing, and the barcode text itself is never sent.
        if (old !is BarcodeScanner.State.BarcodeScanned && state is BarcodeScanner.State.BarcodeScanned) {
            analytics.dispatch(
                Gdp.Event(
                    "Peripherals", "BarcodeScanner", "Background", "Scanned",
                    JSONObject()
                        .put("scannerId", id)
                        .put("sdkVersionV2", "2.52.0")
                )
            )
        }
    }
}
