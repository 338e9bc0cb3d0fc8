/*
 * Describes what a scanner looks for: the reader model, the Bluetooth scan settings to use, and
 * two checks on each scan result, one for whether it is this model and one for whether it reports
 * power on.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface ReaderScannerConfiguration {
    val readerModel: ReaderModel

    val scannerSettings: ScannerSettings

    fun isDesiredModel(scanResult: ScanResult): Boolean
    fun isPowerOn(scanResult: ScanResult): Boolean
}
