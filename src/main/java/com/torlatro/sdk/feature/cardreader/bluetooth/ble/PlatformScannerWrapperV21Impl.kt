package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth

class PlatformScannerWrapperV21Impl : PlatformScannerWrapperV21 {
    @SuppressLint("NewApi", "MissingPermission")
    override fun start(filter: ScanFilter?, settings: ScanSettings, callback: ScanCallback): Boolean {
        // Returns false with no adapter or with Bluetooth off; no scan is started.
        val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return false

        if (!adapter.isEnabled) {
            return false
        }

        // Filters are passed only when the chip supports offloaded filtering; otherwise null, so
        // every advertiser is reported.
        val filters = when (adapter.isOffloadedFilteringSupported) {
            true -> when (filter) {
                null -> null.apply { Log.bluetooth.w("LE scanner started without filters. It may slowdown scanning") }
                else -> listOf(filter)
            }
            false -> null
        }

        // startScan returns Unit, so this is false only when bluetoothLeScanner is null.
        return adapter.bluetoothLeScanner?.startScan(filters, settings, callback) != null
    }

    @SuppressLint("NewApi", "MissingPermission")
    override fun stop(callback: ScanCallback) {
        // Stopping is a silent no-op when the adapter is missing or disabled.
        val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return

        if (!adapter.isEnabled) {
            return
        }

        adapter.bluetoothLeScanner?.stopScan(callback)
    }
}
