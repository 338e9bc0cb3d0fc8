package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.util.SparseArray
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResult as LeScanResult
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

enum class ScannerType { Classic, LowEnergy }

enum class ScanEventType { DeviceFound, DeviceLost }

/**
 * What to scan for: the transport and, optionally, one service or one device address.
 */
class ScannerSettings private constructor(val type: ScannerType, val service: UUID?, val address: String?) {
    class Builder(private val type: ScannerType) {
        private var service: UUID? = null
        private var address: String? = null

        fun service(service: UUID?) = apply { this.service = service }

        fun address(address: String?) = apply { this.address = address }

        fun build() = ScannerSettings(type, service, address)
    }
}

/**
 * A device seen by a scan.
 */
interface ScanResult {
    val name: String?
    val address: String
    val rssi: Short
    val bluetoothClass: BluetoothClass?
    val manufacturerData: SparseArray<ByteArray>
    val services: List<UUID>
}

class ScanEvent(val type: ScanEventType, val item: ScanResult)

/**
 * One running scan. [next] blocks until a device is found or lost, and returns null once the scan
 * has ended; closing it stops the scan.
 */
interface BluetoothScanner : Closeable {
    @Throws(InterruptedException::class)
    fun next(): ScanEvent?
}

/**
 * Runs the scans of one transport: [newScanner] opens a scan, the found devices and the scan's
 * end are reported back to it.
 */
internal interface BluetoothScannerHelper {
    fun newScanner(settings: ScannerSettings): BluetoothScanner
    fun onDeviceFound(device: BluetoothDevice, rssi: Short)
    fun onScanStopped()
}

/**
 * Events of one scanner, handed from the scanning side to the thread reading [next].
 */
internal class QueuedBluetoothScanner(private val onClose: (QueuedBluetoothScanner) -> Unit) : BluetoothScanner {
    private val events = LinkedBlockingQueue<Any>()

    fun offer(event: ScanEvent) {
        events.offer(event)
    }

    fun finish() {
        events.offer(END)
    }

    override fun next(): ScanEvent? = events.take().let { event ->
        if (event === END) null.also { events.offer(END) } else event as ScanEvent
    }

    override fun close() {
        onClose(this)
        finish()
    }

    private companion object {
        val END = Any()
    }
}

internal class ClassicScanResult(device: BluetoothDevice, override val rssi: Short) : ScanResult {
    override val name: String? = device.name
    override val address: String = device.address
    override val bluetoothClass: BluetoothClass? = device.bluetoothClass
    override val manufacturerData = SparseArray<ByteArray>()
    override val services: List<UUID> = device.uuids?.map { it.uuid }.orEmpty()
}

/**
 * A result of the coroutine LE scanner in the form the legacy scan code reads.
 */
internal fun LeScanResult.toLegacyScanResult(): ScanResult {
    val result = this
    return object : ScanResult {
        override val name: String? = result.name
        override val address: String = result.address
        override val rssi: Short = result.rssi
        override val bluetoothClass: BluetoothClass? = result.bluetoothClass
        override val manufacturerData: SparseArray<ByteArray> = result.manufacturerData
        override val services: List<UUID> = result.services.map(UUID::fromString)
    }
}

/**
 * The open scanners of one platform scan, shared by the classic and LE helpers: each new scanner
 * asks the controller to scan ([startAction]); when the last one closes it is told to stop
 * ([stopAction]). [stateObserver] follows the controller from the first scanner on.
 */
internal abstract class SharedScannerHelper(
    protected val controller: BluetoothController,
    private val eventsLoop: EventsLoop,
    private val startAction: BluetoothController.Action,
    private val stopAction: BluetoothController.Action,
) : BluetoothScannerHelper {
    protected val scanners = mutableMapOf<QueuedBluetoothScanner, ScannerSettings>()
    private var observing = false

    protected abstract val stateObserver: StateObserver<Bluetooth.State>

    override fun newScanner(settings: ScannerSettings): BluetoothScanner {
        val scanner = QueuedBluetoothScanner(::onScannerClosed)
        val observe = synchronized(this) {
            scanners[scanner] = settings
            !observing.also { observing = true }
        }
        if (observe) controller.state.addObserver(stateObserver, eventsLoop)
        controller.action(startAction)
        return scanner
    }

    private fun onScannerClosed(scanner: QueuedBluetoothScanner) {
        val last = synchronized(this) { scanners.remove(scanner) != null && scanners.isEmpty() }
        if (last) controller.action(stopAction)
    }

    protected fun hasScanners() = synchronized(this) { scanners.isNotEmpty() }

    /** Ends every open scanner once Bluetooth is stopped, off or denied. */
    protected fun finishAllIfOff(state: Bluetooth.State) {
        if (state is Bluetooth.State.Stopped || state is Bluetooth.State.Disabled || state is Bluetooth.State.Denied) finishAll()
    }

    protected fun finishAll() {
        synchronized(this) { scanners.keys.toList().also { scanners.clear() } }.forEach(QueuedBluetoothScanner::finish)
    }
}
