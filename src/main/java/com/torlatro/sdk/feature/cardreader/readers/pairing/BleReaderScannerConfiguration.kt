/*
 * Configures a low-energy scan for one reader model, filtered by a service UUID, and decides each
 * device's power state from its advertised manufacturer data.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.ReaderPowerState

import java.util.UUID

internal class BleReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    service: UUID
) : ReaderScannerConfiguration {
    override val scannerSettings = ScannerSettings.Builder(ScannerType.LowEnergy).service(service).build()
    override fun isPowerOn(scanResult: ScanResult): Boolean {
        // If the manufacturer data cannot be wrapped, the safe call yields null and the reader
        // counts as powered off.
        val advertData = AdvertData.wrap(scanResult.manufacturerData)
        return advertData?.powerState == ReaderPowerState.PowerOn
    }

    /**
     * Every result is accepted; the only model filtering here is the service UUID in
     * scannerSettings.
     */
    override fun isDesiredModel(scanResult: ScanResult): Boolean = true
}
