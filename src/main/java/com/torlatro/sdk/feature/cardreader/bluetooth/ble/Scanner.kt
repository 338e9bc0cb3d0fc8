package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.PlatformInfo

private const val SCANNER_STATE_STOPPED = 0

private const val SCANNER_STATE_STOPPING = 1

private const val SCANNER_STATE_WORKING = 2

private const val SCANNER_STOP_DELAY = 800L

/**
 * setMatchMode exists only from Marshmallow, so older versions keep the default match mode.
 */
fun createScanSettings(platformInfo: PlatformInfo) = ScanSettings.Builder().apply {
    setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
    if (platformInfo.isVersionAtLeast(AndroidVersion.Marshmallow)) {
        setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
    }
}.build()

/**
 * Returns null when neither is set, meaning no filter; a null field leaves that criterion unset.
 */
internal fun ScannerSettings.toScanFilter() = when {
    service != null || address != null -> ScanFilter.Builder()
        .setServiceUuid(service?.let { ParcelUuid(it) })
        .setDeviceAddress(address)
        .build()
    else -> null
}
