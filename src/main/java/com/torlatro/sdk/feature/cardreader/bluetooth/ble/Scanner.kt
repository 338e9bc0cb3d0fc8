package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.QueuedBluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import com.torlatro.sdk.meta.PlatformInfo
import java.util.concurrent.TimeUnit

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

/**
 * The platform LE scan shared by every open scanner. It runs while the controller is in
 * LowEnergyScanning; when the controller leaves that state the scan is stopped, and a moment
 * later the controller is told it has stopped.
 */
@SuppressLint("MissingPermission")
internal class BleScannerImpl(
    controller: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val platform: Platform,
    private val settings: ScanSettings,
    private val wrapper: PlatformScannerWrapperV21 = PlatformScannerWrapperV21Impl(),
) : SharedScannerHelper(
    controller, eventsLoop, BluetoothController.Action.StartLowEnergyScan, BluetoothController.Action.StopLowEnergyScan
) {
    private var scannerState = SCANNER_STATE_STOPPED

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val item = try {
                ScanResultImpl(result)
            } catch (e: IllegalArgumentException) {
                return
            }
            val type = if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) ScanEventType.DeviceLost else ScanEventType.DeviceFound
            val event = ScanEvent(type, item)
            synchronized(this@BleScannerImpl) { scanners.filterValues { it.matches(item) }.keys.toList() }.forEach { it.offer(event) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.bluetooth.e("LE scan failed: $errorCode")
            eventsLoop.post {
                scannerState = SCANNER_STATE_STOPPED
                finishAll()
                controller.action(BluetoothController.Action.StopLowEnergyScan)
            }
        }
    }

    override val stateObserver = StateObserver<Bluetooth.State> { state ->
        when {
            state is Bluetooth.State.LowEnergyScanning -> if (scannerState == SCANNER_STATE_STOPPED && hasScanners()) start()
            scannerState == SCANNER_STATE_WORKING -> stop()
            scannerState == SCANNER_STATE_STOPPED && state is Bluetooth.State.StoppingLowEnergyScan ->
                controller.action(BluetoothController.Action.StopLowEnergyScan)
        }
        finishAllIfOff(state)
    }

    /**
     * LE results come from the platform scan callback, not from discovery broadcasts.
     */
    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) = Unit

    override fun onScanStopped() = Unit

    /**
     * One scanner scans with its own filter; several share an unfiltered scan.
     */
    private fun start() {
        val filter = synchronized(this) { scanners.values.singleOrNull()?.toScanFilter() }
        if (platform.bluetooth.isEnabled && wrapper.start(filter, settings, callback)) {
            scannerState = SCANNER_STATE_WORKING
        } else {
            finishAll()
            controller.action(BluetoothController.Action.StopLowEnergyScan)
        }
    }

    private fun stop() {
        wrapper.stop(callback)
        scannerState = SCANNER_STATE_STOPPING
        eventsLoop.schedule(STOP_TASK, SCANNER_STOP_DELAY, TimeUnit.MILLISECONDS) {
            scannerState = SCANNER_STATE_STOPPED
            if (controller.state.value is Bluetooth.State.StoppingLowEnergyScan) {
                controller.action(BluetoothController.Action.StopLowEnergyScan)
            }
        }
    }

    private fun ScannerSettings.matches(item: com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult) =
        (address == null || address == item.address) && (service == null || service in item.services)
}

private const val STOP_TASK = "BLE_SCANNER_STOP"
