package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class ClassicReaderScannerConfiguration(
    override val readerModel: ReaderModel,
    private val bluetoothClass: Int,
) : ReaderScannerConfiguration {
    /**
     * No service filter is set here, so isDesiredModel has to do all the matching.
     */
    override val scannerSettings = ScannerSettings.Builder(ScannerType.Classic).build()

    //we want the scanResult to have name and bluetoothClass. these are still necessary as we're not validating service uuid
    override fun isDesiredModel(scanResult: ScanResult): Boolean =
        scanResult.name?.startsWith("zalsaVel") == true && scanResult.bluetoothClass?.deviceClass == bluetoothClass

    /**
     * Power state is not checked for classic readers; every result counts as on.
     */
    override fun isPowerOn(scanResult: ScanResult): Boolean = true
}
