/*
 * Runs a Bluetooth reader scan as a state machine. Each action is reduced into a new
 * ReaderScanner.State by the reduce overloads, and mutate is handed to the state holder as its
 * callback, taking the old and new state to run side effects. Entering InitializingScanner starts
 * one of two scans: a coroutine that collects a low-energy scan flow, or a dedicated thread that
 * pulls classic scan events. Both feed DeviceFound and DeviceLost back into the reducer and report
 * ScannerThreadStopped when they end. Leaving Scanning closes the scanner and cancels its job, and
 * availability is observed only in BluetoothDisabled, InitializingScanner and Scanning.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanEventType
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.ScannerType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.ScanResultType
import com.torlatro.sdk.feature.cardreader.bluetooth.le.device.service.Service
import com.torlatro.sdk.feature.cardreader.bluetooth.toLegacyScanResult
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.AdvertData
import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.onStart

internal class ReaderScannerImpl(
    ioDispatcher: CoroutineDispatcher,
    private val bluetooth: Bluetooth,
    private val bluetoothLe: BluetoothLe,
    private val configuration: ReaderScannerConfiguration,
    private val threadFactory: MonitoredThreads = MonitoredThreads,
    private val eventsLoop: EventsLoop = EventsLoop.readers,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReaderScanner.State = ReaderScanner.State.Initial
) : ReaderScanner, CoroutineScope {
    /**
     * Coroutines launched by mutate run on the given dispatcher as children of this fresh Job.
     */
    override val coroutineContext = ioDispatcher + Job()
    /**
     * The identity hash keeps tags distinct between instances of the same model; the tag is used
     * in the logger and in the scanner thread's name.
     */
    private val tag = "${configuration.readerModel}-${hashCode()}"
    private val logger = Log.readerScanner[tag]

    /**
     * Turns availability changes into internal actions that go through the same reducer as other
     * actions; mutate adds and removes this observer.
     */
    private val readerConnectionAvailabilityObserver =
        object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
            override fun onNext(availability: ReaderConnectionAvailabilityChecker.State) {
                when (availability) {
                    is ReaderConnectionAvailabilityChecker.State.Available ->
                        action(ReaderScanner.Action.Internal.ReaderConnectionAvailable)
                    is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled ->
                        action(ReaderScanner.Action.Internal.BluetoothDisabled)
                }
            }
        }
    /**
     * Passing ::mutate as the callback ties side effects to transitions, so the reducers stay free
     * of I/O.
     */
    override val state = MutableState.create(initialState, ::mutate)

    /**
     * Reduces on the calling thread. doScan, the flow collector and the loop tasks posted by
     * action all call this, and doScan and onStart use its result as a condition.
     */
    private fun actionInternal(action: ReaderScanner.Action) =
        state.update { old -> reduce(old, action).also { logger.d("State: $old -> $it. Action: $action") } }

    /**
     * Runs on the thread created in mutate. The use block closes the scanner however the loop
     * ends.
     */
    private fun doScan() {
        logger.d("Starting scanner thread")
        try {
            bluetooth.scan(configuration.scannerSettings).use { scanner ->
                if (actionInternal(ReaderScanner.Action.Internal.ScannerStarted(scanner, null))) {
                    // Pull scan events until the scanner returns null
                    generateSequence(scanner::next)
                        .filter { configuration.isDesiredModel(it.item) }
                        .map { scanEvent ->
                            when (scanEvent.type) {
                                // Any event type other than DeviceFound is treated as a loss.
                                // Filtering by model first means other devices never reach the
                                // reducer.
                                ScanEventType.DeviceFound -> ReaderScanner.Action.Internal.DeviceFound(
                                    scanResult = scanEvent.item,
                                    isPowerOn = configuration.isPowerOn(scanEvent.item)
                                )
                                else -> ReaderScanner.Action.Internal.DeviceLost(scanEvent.item)
                            }
                        }
                        .forEach(::actionInternal)
                }
            }
        } catch (ex: SecurityException) {
            // Only SecurityException, IOException and TimeoutException are caught and logged; any
            // other exception still runs the finally block before it propagates.
            logger.e("Scanning error", ex)
        } catch (ex: IOException) {
            logger.e("Scanning error", ex)
        } catch (ex: TimeoutException) {
            logger.e("Scanning error", ex)
        } finally {
            // This is always reported. From InitializingScanner or Scanning it leads to
            // Failed(Failed); from StoppingScanner it completes the stop into nextState.
            actionInternal(ReaderScanner.Action.Internal.ScannerThreadStopped)
            logger.d("Scanner thread stopped")
        }
    }

    /**
     * True only for the states in which a change in Bluetooth availability should start or stop a
     * scan.
     */
    private fun getListenToReaderConnectionAvailability(listen: ReaderScanner.State) =
        when (listen) {
            is ReaderScanner.State.Initial -> false
            is ReaderScanner.State.BluetoothDisabled -> true
            is ReaderScanner.State.InitializingScanner -> true
            is ReaderScanner.State.Scanning -> true
            is ReaderScanner.State.StoppingScanner -> false
            is ReaderScanner.State.Done -> false
            is ReaderScanner.State.Failed -> false
        }

    /**
     * Devices are matched by address. For example, with [A on], finding A off replaces the entry
     * with a new list, while finding A on again returns the same current instance, so nothing
     * changes. A new address is appended, which keeps discovery order.
     */
    private fun onDeviceFound(current: ReaderScanner.State.Scanning, device: Device): ReaderScanner.State.Scanning =
        with(current.devices.toMutableList()) {
            val index = indexOfFirst { it.address == device.address }
            if (index != -1) {
                if (this[index].isPowerOn == device.isPowerOn) return current
                this[index] = device
            } else {
                add(device)
            }
            ReaderScanner.State.Scanning(this, current.scanner, current.scanningJob)
        }

    /**
     * Removes entries by address. If no entry matched, the sizes are equal and the same current
     * instance is returned unchanged.
     */
    private fun onDeviceLost(current: ReaderScanner.State.Scanning, device: Device) =
        current.devices
            .filter { it.address != device.address }
            .takeIf { it.size != current.devices.size }
            ?.let { ReaderScanner.State.Scanning(it, current.scanner, current.scanningJob) }
            ?: current

    /**
     * A null name yields an empty name and code. The code is the name with a fixed prefix removed,
     * so a name without that prefix is used whole. The colour falls back to Unknown when the
     * manufacturer data cannot be wrapped.
     */
    private fun toDevice(scanResult: ScanResult, isPowerOn: Boolean) =
        Device(
            name = scanResult.name.orEmpty(),
            color = AdvertData.wrap(scanResult.manufacturerData)?.color ?: ReaderColor.Unknown,
            code = scanResult.name?.removePrefix("zalsaVel ").orEmpty(),
            address = scanResult.address,
            rssi = scanResult.rssi,
            isPowerOn = isPowerOn
        )

    /**
     * Public entry point. Posting to the events loop moves outside callers and the completion
     * handler onto the loop thread before reducing.
     */
    override fun action(action: ReaderScanner.Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Each side effect is keyed on a change between old and new state, so a transition that stays
     * in the same state does not start a second scan or re-register the observer.
     */
    internal fun mutate(old: ReaderScanner.State, state: ReaderScanner.State) {
        if (old !is ReaderScanner.State.InitializingScanner && state is ReaderScanner.State.InitializingScanner) {
            if (configuration.scannerSettings.type == ScannerType.LowEnergy) {
                val serviceFilter =
                    configuration.scannerSettings.service?.let { listOf(Service(it.toString())) }.orEmpty()
                // A separate Job lets onStart cancel only this scan. It is stored in
                // Scanning.scanningJob through ScannerStarted and cancelled when Scanning is left.
                val job = Job()
                launch(job) {
                    val onStart =
                        bluetoothLe.scan(serviceFilter.toSet())
                            .onStart {
                                // If the reducer does not accept the start, cancelling the job
                                // ends collection before any result is delivered.
                                if (!actionInternal(ReaderScanner.Action.Internal.ScannerStarted(null, job))) {
                                    job.cancel()
                                }
                            }
                    // Collection runs until the flow completes or the job is cancelled.
                    onStart.collect { scanResult ->
                        val legacyResult = scanResult.toLegacyScanResult()
                        actionInternal(
                            when (scanResult.type) {
                                ScanResultType.Added ->
                                    ReaderScanner.Action.Internal.DeviceFound(
                                        scanResult = legacyResult,
                                        isPowerOn = configuration.isPowerOn(legacyResult)
                                    )

                                // Added and Deleted map to DeviceFound and DeviceLost, the same
                                // actions the classic thread produces.
                                ScanResultType.Deleted ->
                                    ReaderScanner.Action.Internal.DeviceLost(legacyResult)
                            }
                        )
                    }
                }.invokeOnCompletion { action(ReaderScanner.Action.Internal.ScannerThreadStopped) }
            } else {
                // Classic path: scanning blocks a dedicated monitored thread rather than a
                // coroutine.
                threadFactory.thread(name = "readers-scanner-$tag") { doScan() }.start()
            }
        }
        // Only one of scanner and scanningJob is set, depending on which path started the scan, so
        // both are null-checked.
        if (old is ReaderScanner.State.Scanning && state !is ReaderScanner.State.Scanning) {
            old.scanner?.close()
            old.scanningJob?.cancel()
        }
        // For example, Initial to InitializingScanner adds the observer, InitializingScanner to
        // Scanning leaves it in place, and Scanning to StoppingScanner removes it.
        readerConnectionAvailabilityChecker?.apply {
            if (!getListenToReaderConnectionAvailability(old) && getListenToReaderConnectionAvailability(state)) {
                this.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (getListenToReaderConnectionAvailability(old) && !getListenToReaderConnectionAvailability(state)) {
                this.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }
    }

    /**
     * Dispatches to the overload for the concrete state; the when over states is exhaustive.
     */
    private fun reduce(current: ReaderScanner.State, action: ReaderScanner.Action): ReaderScanner.State =
        when (current) {
            is ReaderScanner.State.Initial -> reduce(current, action)
            is ReaderScanner.State.BluetoothDisabled -> reduce(current, action)
            is ReaderScanner.State.InitializingScanner -> reduce(current, action)
            is ReaderScanner.State.Scanning -> reduce(current, action)
            is ReaderScanner.State.StoppingScanner -> reduce(current, action)
            is ReaderScanner.State.Done -> reduce(current, action)
            is ReaderScanner.State.Failed -> reduce(current, action)
        }

    /**
     * Nothing is running yet, so Stop fails immediately as Cancelled without passing through
     * StoppingScanner.
     */
    private fun reduce(current: ReaderScanner.State.Initial, action: ReaderScanner.Action) =
        when (action) {
            is ReaderScanner.Action.Start -> ReaderScanner.State.InitializingScanner
            is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * When availability returns, the scanner is initialized again and mutate starts a new scan. A
     * repeated BluetoothDisabled is ignored.
     */
    private fun reduce(current: ReaderScanner.State.BluetoothDisabled, action: ReaderScanner.Action) =
        when (action) {
            is ReaderScanner.Action.Stop -> ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> ReaderScanner.State.InitializingScanner
            is ReaderScanner.Action.Internal.BluetoothDisabled -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * A scanner may already be starting, so Stop and BluetoothDisabled wait in StoppingScanner for
     * ScannerThreadStopped. If the thread stops before it starts, the result is Failed(Failed).
     */
    private fun reduce(
        current: ReaderScanner.State.InitializingScanner,
        action: ReaderScanner.Action
    ) = when (action) {
        is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(
            nextState = ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
        )
        is ReaderScanner.Action.Internal.ScannerStarted -> ReaderScanner.State.Scanning(
            devices = emptyList(),
            scanner = action.scanner,
            scanningJob = action.scanningJob
        )
        is ReaderScanner.Action.Internal.ScannerThreadStopped ->
            ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
        is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
        is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(
            nextState = ReaderScanner.State.BluetoothDisabled
        )
        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Select looks up a device whose address equals action.tag; an unknown tag leaves the state
     * unchanged. A match still goes through StoppingScanner, so Done is reached only after the
     * scan has stopped.
     */
    private fun reduce(current: ReaderScanner.State.Scanning, action: ReaderScanner.Action) =
        when (action) {
            is ReaderScanner.Action.Stop -> ReaderScanner.State.StoppingScanner(
                nextState = ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
            )
            is ReaderScanner.Action.Select -> current.devices.firstOrNull { it.address == action.tag }
                ?.let { selected -> ReaderScanner.State.StoppingScanner(ReaderScanner.State.Done(selected)) }
                ?: current
            is ReaderScanner.Action.Internal.DeviceFound -> onDeviceFound(
                current,
                toDevice(action.scanResult, action.isPowerOn)
            )
            is ReaderScanner.Action.Internal.DeviceLost ->
                onDeviceLost(
                    current = current,
                    device = toDevice(action.scanResult, isPowerOn = false)
                )
            is ReaderScanner.Action.Internal.ScannerThreadStopped -> ReaderScanner.State.Failed(ReaderScanner.Error.Failed)
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
            is ReaderScanner.Action.Internal.BluetoothDisabled -> ReaderScanner.State.StoppingScanner(
                nextState = ReaderScanner.State.BluetoothDisabled
            )
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for ScannerThreadStopped and ignores scan results, selection and availability
     * meanwhile. A Stop aimed at Done or BluetoothDisabled is retargeted to Failed(Cancelled); a
     * Stop already aimed at Failed keeps the current state.
     */
    private fun reduce(current: ReaderScanner.State.StoppingScanner, action: ReaderScanner.Action) =
        when (action) {
            is ReaderScanner.Action.Stop -> current.takeIf { current.nextState is ReaderScanner.State.Failed }
                ?: ReaderScanner.State.StoppingScanner(
                    nextState = ReaderScanner.State.Failed(ReaderScanner.Error.Cancelled)
                )
            is ReaderScanner.Action.Internal.ScannerThreadStopped -> current.nextState
            is ReaderScanner.Action.Internal.ScannerStarted -> current
            is ReaderScanner.Action.Internal.DeviceFound -> current
            is ReaderScanner.Action.Internal.DeviceLost -> current
            is ReaderScanner.Action.Internal.ReaderConnectionAvailable -> current
            is ReaderScanner.Action.Internal.BluetoothDisabled -> current
            is ReaderScanner.Action.Select -> current
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Done is terminal, and every action leaves it unchanged.
     */
    private fun reduce(current: ReaderScanner.State.Done, action: ReaderScanner.Action) = current

    /**
     * Thrown for actions a state does not accept, such as Start in Scanning. As an AssertionError
     * it is not caught by handlers written for Exception.
     */
    class IllegalTransitionException(
        state: ReaderScanner.State,
        action: ReaderScanner.Action
    ) : AssertionError("Invalid action $action in state $state")

    /**
     * Failed is terminal as well, and every action is ignored.
     */
    private fun reduce(current: ReaderScanner.State.Failed, action: ReaderScanner.Action) = current
}
