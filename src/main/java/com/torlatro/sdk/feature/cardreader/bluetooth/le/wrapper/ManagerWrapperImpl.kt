/*
 * Checks runtime permissions before handing out remote devices or starting BLE scans, and returns
 * null or an empty flow when they are missing. A scan is a cold flow that registers one callback,
 * wraps each matching result as added or deleted, and then loops as a watchdog. The callback and
 * the loop share the last-result timestamp. A stale timestamp restarts the scan, and cancelling
 * the collector stops it in the finally block.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.Q
import android.os.Build.VERSION_CODES.S
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapper
import com.torlatro.sdk.feature.cardreader.bluetooth.le.wrapper.device.DeviceWrapperImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import java.util.UUID
import kotlin.coroutines.CoroutineContext

internal class ManagerWrapperImpl(private val context: Context) : ManagerWrapper, CoroutineScope {
    private val logger = Log.get("BluetoothLeManagerWrapper")

    /**
     * The scan flow runs in the collector's context, not in this IO scope.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.IO + Job()

    private val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    private val adapter = manager.adapter

    /**
     * Returns true, so both permission checks below always run.
     */
    private fun requiresPermissionCheck(): Boolean {
        return true
    }


    private fun canConnect(): Boolean {
        if (!requiresPermissionCheck()) return true

        val permission = when {
            SDK_INT >= S -> Manifest.permission.BLUETOOTH_CONNECT
            else -> Manifest.permission.BLUETOOTH
        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun canScan(): Boolean {
        if(!requiresPermissionCheck()) return true

        // Coarse location is always needed, fine location from Q, then the scan permission; for
        // example, on API 30 the app needs coarse, fine and BLUETOOTH_ADMIN.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false
        if (SDK_INT >= Q && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return false

        val permission = when {
            SDK_INT >= S -> Manifest.permission.BLUETOOTH_SCAN
            else -> Manifest.permission.BLUETOOTH_ADMIN
        }

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The scanner is not cached. The adapter gives null while Bluetooth is off, and each scanner?.
     * call then does nothing.
     */
    private val scanner: BluetoothLeScanner?
        get() = adapter.bluetoothLeScanner

    override fun getDevice(address: String): DeviceWrapper? {
        if (!canConnect()) return null

        // getRemoteDevice throws IllegalArgumentException for an invalid MAC address string.
        return DeviceWrapperImpl(context, adapter.getRemoteDevice(address))
    }

    override fun scan(serviceUuids: Set<String>): Flow<ScanResultWrapper> = callbackFlow {
        // Without the permissions the flow ends empty: a callbackFlow block closes before it returns.
        if (!canScan()) {
            close()
            return@callbackFlow
        }

        // UUID.fromString throws on a malformed string, failing the flow before scanning starts.
        val filters = serviceUuids.map { ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(it))).build() }
        val settings = ScanSettings.Builder().setScanMode(SCAN_MODE_LOW_LATENCY).build()
        // The callback writes this on each result and the loop reads it; seeding it here keeps the
        // loop's first check from restarting the scan.
        var lastScanUpdate = SystemClock.elapsedRealtime()

        val callback = object: ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                logger.d("Scan result: ${result?.device?.name} callback type: $callbackType")

                result?.let {
                    lastScanUpdate = SystemClock.elapsedRealtime()

                    // Other callback types return without emitting, although lastScanUpdate was
                    // already refreshed.
                    val scanResultType = when (callbackType) {
                        ScanSettings.CALLBACK_TYPE_FIRST_MATCH,
                        ScanSettings.CALLBACK_TYPE_ALL_MATCHES -> ScanResultType.Added
                        ScanSettings.CALLBACK_TYPE_MATCH_LOST -> ScanResultType.Deleted
                        else -> return
                    }

                    // trySend never suspends; a result is dropped if the channel is full or
                    // closed.
                    trySend(ScanResultWrapperImpl(context, result, scanResultType))
                }
            }
        }

        try {
            logger.d("Starting scanning for $serviceUuids")
            scanner?.startScan(filters, settings, callback)
            val normalScanIntervalMillis = 5000L // A ScanResult should be there before this time

            while(true) {
                // Example: with the last result at 1000 ms, a check at 6000 ms gives 5000 ≥ 5000,
                // so the scan restarts. lastScanUpdate is not reset, so restarts repeat each
                // interval until a result arrives.
                if (SystemClock.elapsedRealtime() - lastScanUpdate >= normalScanIntervalMillis) {
                    // After a while if we don't get a scan result, most probably the Android is throttling due to "too frequent scanning". So again start scanning here.
                    logger.e("Could not get scan result for $normalScanIntervalMillis millis. SDK could be throttling scans. Retrying scan again")
                    scanner?.stopScan(callback)
                    scanner?.startScan(filters, settings, callback)
                }
                // Cancelling the collector throws here, leaving the loop and running the finally
                // block.
                delay(normalScanIntervalMillis)
            }
        } finally {
            logger.d("Stopped scanning")
            scanner?.stopScan(callback)
        }
    }
}
