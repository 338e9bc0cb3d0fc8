/*
 * Builds the reporter that receives each ReaderSettings state change, with the previous state null
 * when there is none. invoke fixes one capability set and derives every model's identifier from
 * it. It tags reports with the settings id as a string.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import java.util.UUID

internal interface ReaderConnectorAnalyticsReporter {
    fun report(old: ReaderSettings.State?, new: ReaderSettings.State)

    companion object {
        operator fun invoke(id: UUID, analytics: Analytics): ReaderConnectorAnalyticsReporter {
            // This set is built in code rather than read from a connected reader, so a given model
            // always maps to the same identifier.
            val capabilities = ReaderCapabilities(
                hasMagstripe = true,
                hasContactless = true,
                hasGratuitySupport = true,
                isIntegratedReader = false,
                hasBarcodeScanner = false,
            )
            // Model identifiers come from a lambda over the fixed capabilities, so the
            // implementation never sees the capability object itself.
            return ReaderConnectorAnalyticsReporterImpl(
                id.toString(),
                { model -> model.identifier(capabilities) },
                analytics,
            )
        }
    }
}
