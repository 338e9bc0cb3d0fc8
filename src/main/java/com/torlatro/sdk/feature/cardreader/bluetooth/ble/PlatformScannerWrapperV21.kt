package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings

/**
 * Lint API-level and permission checks are suppressed, so callers must ensure both before calling.
 */
interface PlatformScannerWrapperV21 {
    @SuppressLint("NewApi", "MissingPermission")
    fun start(filter: ScanFilter?, settings: ScanSettings, callback: ScanCallback): Boolean

    @SuppressLint("NewApi", "MissingPermission")
    fun stop(callback: ScanCallback)
}
