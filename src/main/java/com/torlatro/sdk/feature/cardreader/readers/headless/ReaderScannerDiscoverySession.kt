/*
 * Runs one reader discovery session that merges Bluetooth scan results and wired USB or dock
 * readers into a single StateFlow of DiscoveredReader sets. Depending on the requested connection
 * types, construction starts one ReaderScanner per allowed model, a collector of unpaired USB
 * connections, or both. Scanner states arrive through observers on the background events loop, and
 * USB lists arrive through a coroutine on that loop's dispatcher. Every update stores the new raw
 * input, then rebuilds the published set and the id registry from scratch under a shared lock.
 * stop() tears everything down once, empties the flow and fires onStopped.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderScanner
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.UnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.DiscoverySession
import com.torlatro.sdk.headless.readers.ReaderColor
import com.torlatro.sdk.headless.readers.ReaderId
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Bridge implementation of [DiscoverySession] that wraps the existing [ReaderScanner]
 * infrastructure and [UnpairedConnectedReadersRepository] to provide device discovery
 * through the headless public API.
 *
 * Bridges both Bluetooth devices (via [ReaderScanner]/[PairingManager]) and
 * USB-connected devices (via [UnpairedConnectedReadersRepository]) into a unified flow of [DiscoveredReader].
 */
internal class ReaderScannerDiscoverySession(
    private val connectionTypes: Set<ConnectionType>,
    private val pairingManager: PairingManager,
    private val unpairedConnectedReadersRepository: UnpairedConnectedReadersRepository,
    private val allowedReaderModels: List<ReaderModel>,
    private var onStopped: (() -> Unit)? = null,
    private val discoveryAnalyticsReporter: HeadlessDiscoveryAnalyticsReporter,
) : DiscoverySession, CoroutineScope {

    /**
     * Scanner observers are registered on this background loop, and the USB collector runs on its
     * dispatcher, so updates reach the session off the caller's thread.
     */
    private val eventsLoop: EventsLoop = EventsLoop.background

    /**
     * Coroutines launched in this scope, such as the USB collector, are dispatched onto the events
     * loop.
     */
    override val coroutineContext: CoroutineContext = eventsLoop.asDispatcher()

    /**
     * Starts true and only flips to false in stop(). onNext and updateDiscoveredReaders check it
     * so that events arriving after stopping change nothing.
     */
    private val _isActive = AtomicBoolean(true)

    /**
     * Published snapshot. Each rebuild assigns a new set, and stop() resets it to empty.
     */
    private val _discoveredReaders = MutableStateFlow<Set<DiscoveredReader>>(emptySet())
    private var usbScanningJob: Job? = null

    private val readerScanners = mutableListOf<ReaderScanner>()
    /**
     * Latest device list per scanner. An entry is replaced on a Scanning state and emptied on any
     * other state.
     */
    private val currentDevices = mutableMapOf<ReaderScanner, List<Device>>()
    /**
     * Backs getDiscoveredReader and is rebuilt alongside the published set on every update.
     */
    private val deviceRegistry = mutableMapOf<ReaderId, DiscoveredReader>()

    // Maps each scanner to its model for bridging Bluetooth devices.
    private val scannerToModel = mutableMapOf<ReaderScanner, ReaderModel>()
    /**
     * Kept so stop() can detach exactly the observer it attached to each scanner.
     */
    private val scannerObservers = mutableMapOf<ReaderScanner, StateObserver<ReaderScanner.State>>()
    /**
     * Latest USB emission, replaced wholesale each time the repository emits.
     */
    private var usbReaderConnections: List<ReaderConnection> = emptyList()

    // Guards the scanner, device and registry collections shared with the caller's thread.
    private val lock = Any()

    /**
     * Holding the lock during setup makes an observer callback or USB emission that fires early
     * wait until all scanners and maps are in place.
     */
    init {
        if (_isActive.get()) {
            synchronized(lock) { startDiscovery() }
        }
    }

    override val discoveredReaders: Flow<Set<DiscoveredReader>>
        get() = _discoveredReaders.asStateFlow()

    override val isActive: Boolean
        get() = _isActive.get()

    /**
     * compareAndSet lets only the first call tear down; later calls do nothing, so onStopped runs
     * at most once. Observers are detached before the scanners receive Stop.
     */
    override fun stop() {
        synchronized(lock) {
            if (_isActive.compareAndSet(true, false)) {
                readerScanners.forEach { scanner ->
                    scannerObservers[scanner]?.let { observer ->
                        scanner.state.removeObserver(observer)
                    }
                }
                readerScanners.forEach { scanner ->
                    scanner.action(ReaderScanner.Action.Stop)
                }
                readerScanners.clear()
                scannerObservers.clear()
                currentDevices.clear()
                scannerToModel.clear()
                deviceRegistry.clear()
                _discoveredReaders.value = emptySet()
                usbScanningJob?.cancel()

                // Cleared after use so the callback is released and cannot be invoked again.
                onStopped?.invoke()
                onStopped = null
            }
        }
    }

    /**
     * Returns the reader from the most recent rebuild, or null if it is no longer reported or the
     * session has been stopped.
     */
    fun getDiscoveredReader(readerId: ReaderId): DiscoveredReader? {
        return synchronized(lock) { deviceRegistry[readerId] }
    }

    /**
     * If connectionTypes contains neither type, nothing starts and the flow stays empty.
     */
    private fun startDiscovery() {
        if (connectionTypes.contains(ConnectionType.Bluetooth)) startBluetoothDiscovery()
        if (connectionTypes.contains(ConnectionType.Usb)) startUsbDiscovery()
    }

    private fun startBluetoothDiscovery() {
        // Creates one scanner per allowed model, so two models give two scanners. All of them are
        // registered in the maps before any starts, so the first state a scanner reports already
        // finds its model and device entry.
        allowedReaderModels.forEach { model ->
            val scanner = pairingManager.createReaderScanner(model)
            readerScanners.add(scanner)
            scannerToModel[scanner] = model
            currentDevices[scanner] = emptyList()
        }

        readerScanners.forEach { scanner ->
            val observer = createScannerStateObserver(scanner)
            scannerObservers[scanner] = observer
            scanner.state.addObserver(observer, eventsLoop)
            scanner.action(ReaderScanner.Action.Start)
        }
    }

    private fun startUsbDiscovery() {
        // Each emission replaces the USB connection list and triggers a full rebuild under the
        // lock. The job is launched in this scope, so it runs on the events loop.
        usbScanningJob = unpairedConnectedReadersRepository
            .unpairedReaders()
            .onEach { synchronized(lock) { usbReaderConnections = it; updateDiscoveredReaders() } }
            .launchIn(this)
    }

    private fun createScannerStateObserver(
        scanner: ReaderScanner,
    ): StateObserver<ReaderScanner.State> {
        return object : StateObserver<ReaderScanner.State> {
            /**
             * Starts from Initial, so the first reported transition goes from Initial to the
             * scanner's first state.
             */
            private var prevState: ReaderScanner.State = ReaderScanner.State.Initial
            /**
             * A random id per observer, so each scanner's analytics transitions are grouped under
             * their own session id.
             */
            private val sessionId: String = UUID.randomUUID().toString()

            override fun onNext(state: ReaderScanner.State) {
                synchronized(lock) {
                    // Drops states delivered after stop().
                    if (!_isActive.get()) return

                    // The transition is reported before prevState advances, so each report pairs
                    // the previous state with the new one.
                    discoveryAnalyticsReporter.report(sessionId, prevState, state)

                    when (state) {
                        is ReaderScanner.State.Scanning -> {
                            // A Scanning state carries the scanner's whole current list, so it
                            // replaces the stored list rather than appending to it.
                            currentDevices[scanner] = state.devices
                            updateDiscoveredReaders()
                        }

                        else -> {
                            // Clear devices when not scanning
                            currentDevices[scanner] = emptyList()
                            updateDiscoveredReaders()
                        }
                    }
                    prevState = state
                }
            }
        }
    }

    private fun updateDiscoveredReaders() {
        // Callers already hold the lock; this check only prevents a rebuild after stop().
        if (!_isActive.get()) return

        // Rebuilding from both sources each time means a reader disappears as soon as its scanner
        // or the USB list stops reporting it.
        val allDevices = mutableSetOf<DiscoveredReader>()

        // Clear registry to rebuild from current state
        deviceRegistry.clear()

        // Bluetooth ids start with "bluetooth-" and USB ids with "usb-", so the two sources never
        // overwrite each other in the registry.
        updateBluetoothDiscoveredReaders(allDevices)
        updateUsbDiscoveredReaders(allDevices)

        _discoveredReaders.value = allDevices
    }

    private fun updateBluetoothDiscoveredReaders(allDevices: MutableSet<DiscoveredReader>) {
        currentDevices.forEach { (scanner, devices) ->
            devices.forEach { device ->
                val model = scannerToModel[scanner] ?: return@forEach
                val discoveredReader = bridgeBluetoothDeviceToDiscoveredReader(device, model)
                allDevices.add(discoveredReader)
                // Two scanners reporting the same address produce the same id, and the one
                // iterated later wins in the registry.
                deviceRegistry[discoveredReader.id] = discoveredReader
            }
        }
    }

    private fun updateUsbDiscoveredReaders(allDevices: MutableSet<DiscoveredReader>) {
        usbReaderConnections
            .filter { allowedReaderModels.contains(it.info.readerModel) }
            .forEach { connection ->
                val transportType = connection.activeTransportType() ?: return@forEach
                val reader = when (transportType) {
                    TransportType.Usb -> bridgeUsbDeviceToDiscoveredReader(connection.info, false)
                    TransportType.Dock -> bridgeUsbDeviceToDiscoveredReader(connection.info, true)
                    // Bluetooth and integrated transports are skipped here; in this session
                    // Bluetooth readers come only from the scanners.
                    TransportType.Bluetooth,
                    TransportType.Integrated,
                    -> return@forEach
                }
                allDevices.add(reader)
                deviceRegistry[reader.id] = reader
            }
    }

    private fun bridgeBluetoothDeviceToDiscoveredReader(
        device: Device,
        readerModel: ReaderModel,
    ): DiscoveredReader {
        // The id is the device address with a "bluetooth-" prefix, so the same device keeps its id
        // across rebuilds.
        val readerId = ReaderId.fromString("bluetooth-${device.address}")
        // rssi is narrowed to Int, and a blank code becomes null.
        return DiscoveredReader(
            id = readerId,
            name = device.name,
            color = bridgeReaderColor(device.color),
            connectionType = ConnectionType.Bluetooth,
            address = device.address,
            model = readerModel.into(),
            isSignalConnected = device.isPowerOn,
            rssi = device.rssi.toInt(),
            code = device.code.takeIf { it.isNotBlank() },
        )
    }

    private fun bridgeUsbDeviceToDiscoveredReader(
        readerInfo: ReaderInfo,
        isDock: Boolean,
    ): DiscoveredReader {
        // The name becomes the last three characters of the serial, so "AB1234567" gives "567";
        // this range requires a serial of at least three characters.
        val serialNumber = readerInfo.serialNumber
        // Wired readers always report a connected signal and carry no rssi or code.
        return DiscoveredReader(
            id = ReaderId.fromString("usb-$serialNumber"),
            name = serialNumber.substring(serialNumber.length - 3..serialNumber.length - 1),
            color = bridgeReaderColor(readerInfo.readerColor),
            connectionType = if (isDock) ConnectionType.Dock else ConnectionType.Usb,
            address = readerInfo.bluetoothAddress,
            model = readerInfo.readerModel.into(),
            isSignalConnected = true,
            rssi = null,
            code = null,
        )
    }

    /**
     * Gives the same color mapping as toHeadlessReaderColor, for the readers built in this class.
     */
    private fun bridgeReaderColor(
        color: com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor,
    ): ReaderColor {
        return when (color) {
            com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.White -> ReaderColor.White
            com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.Black -> ReaderColor.Black
            com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.Ocean -> ReaderColor.Ocean
            com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor.Unknown -> ReaderColor.Unknown
        }
    }
}
