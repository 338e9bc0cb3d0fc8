package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.SharedScannerHelper
import com.torlatro.sdk.feature.cardreader.bluetooth.ClassicScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.QueuedBluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEvent
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerSettings

/**
 * Classic discovery shared by every open scanner. Discovery runs while the controller is in
 * ClassicScanning and is restarted each time it ends; when the controller leaves that state (to
 * bond, connect or pause) it is cancelled, and its end lets the controller go on.
 */
@SuppressLint("MissingPermission")
internal class ClassicBluetoothScannerHelperImpl(
    controller: BluetoothController,
    private val eventsLoop: EventsLoop,
) : SharedScannerHelper(
    controller, eventsLoop, BluetoothController.Action.StartClassicScan, BluetoothController.Action.StopClassicScan
) {
    private var discovering = false

    @Suppress("DEPRECATION")
    private val adapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    override val stateObserver = StateObserver<Bluetooth.State> { state ->
        when {
            state is Bluetooth.State.ClassicScanning -> if (!discovering && hasScanners()) startDiscovery()
            discovering -> adapter?.cancelDiscovery()
            state is Bluetooth.State.StoppingClassicScan -> controller.action(BluetoothController.Action.StopClassicScan)
        }
        finishAllIfOff(state)
    }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Short) {
        val event = ScanEvent(ScanEventType.DeviceFound, ClassicScanResult(device, rssi))
        synchronized(this) { scanners.filterValues { it.address == null || it.address == device.address }.keys.toList() }
            .forEach { it.offer(event) }
    }

    /**
     * Discovery ends by itself after a while; it goes on while scanners are open.
     */
    override fun onScanStopped() {
        eventsLoop.post {
            discovering = false
            when (controller.state.value) {
                is Bluetooth.State.ClassicScanning -> if (hasScanners()) startDiscovery()
                is Bluetooth.State.StoppingClassicScan -> controller.action(BluetoothController.Action.StopClassicScan)
                else -> Unit
            }
        }
    }

    private fun startDiscovery() {
        discovering = adapter?.startDiscovery() == true
        if (!discovering) {
            finishAll()
            controller.action(BluetoothController.Action.StopClassicScan)
        }
    }
}
