/*
 * Runs one Bluetooth state machine and keeps one cached BLE or classic peripheral for each
 * address. Calls such as start and stop, and the broadcast callbacks, each become an Action passed
 * to action. action runs the reduce overload for the current state inside state.update. mutate,
 * handed to MutableState.create, registers the broadcast receiver when the state leaves Stopped
 * and unregisters it when the state returns. On Android 12 and later, a task on the events loop
 * re-reads the scan and connect permissions every 250 ms and sends PermissionChange when they
 * change. Peripheral lookups and link or service callbacks share the peripherals map under one
 * lock.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.BlePeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.BleScannerImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.ble.createScanSettings
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.CharacteristicsFactoryImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ClassicBluetoothScannerHelperImpl
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ClassicPeripheral
import com.torlatro.sdk.feature.cardreader.bluetooth.classic.ServiceFactoryImpl
import com.torlatro.sdk.meta.AndroidVersion
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The eventsLoop and scanSettings defaults come from Bluetooth.eventsLoop and platform.info, so a
 * caller may pass its own loop and settings and supply only context, platform and receiver.
 */
internal class BluetoothImpl(
    private val context: Context,
    private val platform: Platform,
    private val receiver: BluetoothBroadcastsReceiver,
    private val eventsLoop: EventsLoop = Bluetooth.eventsLoop,
    private val scanSettings: ScanSettings = createScanSettings(platform.info),
) : BluetoothController, BluetoothBroadcastsCallbacks {
    /**
     * Starts in Stopped, so the receiver stays unregistered until the first action moves the state
     * elsewhere; mutate is passed alongside and receives the old and new states.
     */
    override val state = MutableState.create<Bluetooth.State>(Bluetooth.State.Stopped, ::mutate)
    /**
     * Guards only the peripherals map; peripheral callbacks are invoked after the lock is
     * released.
     */
    private val lock = ReentrantLock()
    /**
     * Holds one peripheral per MAC address, either BLE or classic; this class never removes an
     * entry, so a repeated lookup returns the same instance.
     */
    private val peripherals: MutableMap<String, Peripheral> = mutableMapOf()
    /**
     * Both scanner helpers receive this controller and the same events loop that runs the
     * permission poll.
     */
    private val bleScanner: BluetoothScannerHelper =
        BleScannerImpl(this, eventsLoop, platform = platform, settings = scanSettings)
    private val classicScanner: BluetoothScannerHelper =
        ClassicBluetoothScannerHelperImpl(this, eventsLoop = eventsLoop)
    /**
     * Last permission result seen by doCheckPermission, read once at construction; it is not
     * refreshed while polling is cancelled, so a change made while stopped is reported by the
     * first check after the next start.
     */
    private var cachedAllowed = isAllowed()

    private fun cancelPermissionCheck() {
        // Uses the same tag as schedulePermissionCheck, so this ends the self-rescheduling poll.
        eventsLoop.cancel("BLUETOOTH_PERMISSION_CHECK_TAG")
    }

    private fun doCheckPermission() {
        // Only a real change sends PermissionChange: granted to granted does nothing, while
        // granted to revoked caches false and dispatches once. That moves Working, scanning,
        // stopping, bonding or connecting states to Denied; Disabled and Stopped ignore it.
        if (cachedAllowed != isAllowed()) {
            cachedAllowed = isAllowed()
            action(BluetoothController.Action.PermissionChange)
        }
        // Rescheduled on every run, so this repeats every 250 ms until cancelPermissionCheck runs.
        schedulePermissionCheck()
    }

    /**
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12, so older
     * versions always count as allowed and no reducer can reach Denied there.
     */
    private fun isAllowed() = if (platform.info.isVersionAtLeast(AndroidVersion.Android12)) {
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }

    private fun peripheralBle(
        address: String,
        requestBigMtu: Boolean
    ): Peripheral {
        // getOrPut runs its block only for an unseen address; if the device lookup throws, nothing
        // is stored and withLock still releases the lock.
        val peripheral = lock.withLock {
            peripherals.getOrPut(address) {
                // A null device aborts with AssertionError, which is an Error, so a caller
                // catching Exception will not catch it.
                val device = platform.bluetooth.device(address) ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                BlePeripheral.create(
                    context,
                    this,
                    bleScanner,
                    ConnectionLock.create(device.address, this),
                    device,
                    requestBigMtu
                )
            }
        }
        // The type check runs on the cached value after the lock is released, so asking for BLE on
        // an address already cached as classic throws instead of replacing the entry.
        if (peripheral is ClassicPeripheral) {
            throw IllegalStateException("Classic peripheral with the same MAC address was already created")
        }
        return peripheral
    }

    private fun peripheralBle(
        device: BluetoothDevice,
    ): Peripheral {
        // Caches the same way as the address variant, but the device is already in hand, so no
        // lookup can fail and a big MTU is never requested.
        val peripheral = lock.withLock {
            peripherals.getOrPut(device.address) {
                BlePeripheral.create(
                    context,
                    this,
                    bleScanner,
                    ConnectionLock.create(device.address, this),
                    device,
                    false
                )
            }
        }
        if (peripheral is ClassicPeripheral) {
            throw IllegalStateException("Classic peripheral with the same MAC address was already created")
        }
        return peripheral
    }

    private fun peripheralClassic(device: BluetoothDevice): Peripheral {
        // The classic peripheral gets its ConnectionLock through the characteristics factory
        // rather than directly, unlike the BLE path.
        val peripheral = lock.withLock {
            peripherals.getOrPut(device.address) {
                val characteristicsFactory =
                    CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))
                ClassicPeripheral.create(
                    this,
                    Platform.bluetooth,
                    device,
                    ServiceFactoryImpl(characteristicsFactory)
                )
            }
        }
        // Mirrors the BLE guard: an address already cached as BLE cannot be reused as classic.
        if (peripheral is BlePeripheral) {
            throw IllegalStateException("BLE peripheral with the same MAC address was already created")
        }
        return peripheral
    }

    private fun peripheralClassic(address: String): Peripheral {
        val peripheral = lock.withLock {
            // A null device throws AssertionError inside getOrPut, leaving the map unchanged.
            peripherals.getOrPut(address) {
                val device = platform.bluetooth.device(address) ?: throw AssertionError("Device is null. Is bluetooth disabled?")
                val characteristicsFactory =
                    CharacteristicsFactoryImpl(device, ConnectionLock.create(device.address, this))
                ClassicPeripheral.create(
                    this,
                    Platform.bluetooth,
                    device,
                    ServiceFactoryImpl(characteristicsFactory)
                )
            }
        }
        if (peripheral is BlePeripheral) {
            throw IllegalStateException("BLE with the same MAC address was already created")
        }
        return peripheral
    }

    /**
     * Denied is left through PermissionChange, or through Pause to Stopped. Resume, TurnOn and
     * TurnOff leave it Denied.
     */
    private fun reduce(current: Bluetooth.State.Denied, action: BluetoothController.Action) = when (action) {
        BluetoothController.Action.Pause -> Bluetooth.State.Stopped
        // Leaving Denied rechecks both the permissions and the adapter: allowed with the adapter
        // on gives Working, allowed with it off gives Disabled, and still refused stays Denied.
        BluetoothController.Action.PermissionChange -> if (isAllowed()) {
            if (platform.bluetooth.isEnabled) Bluetooth.State.Working else Bluetooth.State.Disabled
        } else {
            Bluetooth.State.Denied
        }
        else -> current
    }

    // Re-checks the Bluetooth permissions every 250 ms
    private fun schedulePermissionCheck() {
        // Runs doCheckPermission on the events loop after 250 ms under a fixed tag;
        // doCheckPermission then calls this again, which forms the polling loop.
        eventsLoop.schedule("BLUETOOTH_PERMISSION_CHECK_TAG", 250, TimeUnit.MILLISECONDS, this::doCheckPermission)
    }

    /**
     * Every state change made by this class passes through here: state.update hands the current
     * state to the dispatching reduce and stores its result, and each step is logged even when the
     * state is unchanged.
     */
    override fun action(action: BluetoothController.Action) = state.update { oldState ->
        val newState = reduce(oldState, action)
        Log.bluetooth.d("State: $oldState -> $newState. Action: $action")
        newState
    }

    /**
     * Only classic peripherals can bond; a BLE peripheral gets BondResult.Failed without any
     * attempt, and timeout and timeUnit go straight to bond.
     */
    override fun bondWith(
        peripheral: Peripheral,
        timeout: Long,
        timeUnit: TimeUnit
    ) = if (peripheral is ClassicPeripheral) {
        peripheral.bond(timeout, timeUnit)
    } else {
        BondResult.Failed
    }

    internal fun mutate(
        old: Bluetooth.State,
        new: Bluetooth.State
    ) {
        // The receiver is registered on any exit from Stopped, including into Denied or Disabled,
        // so Disabled can still be left through onBluetoothTurningOn. Example: Stopped to Disabled
        // registers, Disabled to Working does nothing, and Working to Stopped unregisters.
        if (old is Bluetooth.State.Stopped && new !is Bluetooth.State.Stopped) {
            receiver.register(context, this)
        }

        // Wrapper states such as StoppingLowEnergyScan(Stopped) are not Stopped, so the receiver
        // stays registered until the stop confirmation completes the pause.
        if (old !is Bluetooth.State.Stopped && new is Bluetooth.State.Stopped) {
            receiver.unregister(context)
        }
    }

    override fun onBluetoothTurningOff() {
        // TurnOff sends Working, scanning, stopping, bonding and connecting states to Disabled,
        // while Stopped and Denied ignore it.
        action(BluetoothController.Action.TurnOff)
    }

    override fun onBluetoothTurningOn() {
        action(BluetoothController.Action.TurnOn)
    }

    override fun onBondStateChanged(address: String, bondState: Int) {
        // Bond-state broadcasts matter only in Bonding, where a matching address forwards the raw
        // state to that bonding's lock.
        action(BluetoothController.Action.BondState(address, bondState))
    }

    override fun onDeviceFound(device: BluetoothDevice, name: String, rssi: Short?) {
        // Discovered classic devices go to the classic scanner; a missing RSSI is passed as 0, and
        // the name is not used.
        classicScanner.onDeviceFound(device, rssi ?: 0)
    }

    override fun onLinkStateChanged(
        address: String,
        state: Int
    ) {
        // The lookup happens under the lock, but the callback runs after release; unknown
        // addresses and BLE peripherals are skipped by the safe cast.
        lock.withLock {
            peripherals[address] as? ClassicPeripheral
        }?.onLinkStateChanged(state)
    }

    override fun onScanFinished() {
        // Passes the finish of classic discovery only to the classic scanner helper; this method
        // dispatches no action.
        classicScanner.onScanStopped()
    }

    override fun onServicesDiscovered(address: String) {
        lock.withLock {
            peripherals[address] as? ClassicPeripheral
        }?.onServicesDiscovered()
    }

    override fun scan(settings: ScannerSettings): BluetoothScanner {
        // Location rules depend on version: Android 10 and later need fine location, Marshmallow
        // through 9 accept coarse or fine, and older versions check nothing here. Each missing
        // case throws SecurityException before any scanner is created.
        if (platform.info.isVersionAtLeast(AndroidVersion.Android10)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Need android.permission.ACCESS_FINE_LOCATION permission for this action")
            }
        } else if (platform.info.isVersionAtLeast(AndroidVersion.Marshmallow)) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                throw SecurityException("Need android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION permission for this action")
            }
        }
        // Android 12 adds the scan and connect check on top of the location check, so both sets
        // must be granted.
        if (platform.info.isVersionAtLeast(AndroidVersion.Android12)) {
            if (!isAllowed()) {
                throw SecurityException("Need android.permission.BLUETOOTH_SCAN and android.permission.BLUETOOTH_CONNECT permission for this action")
            }
        }
        // The scanner type selects the helper, which builds the scanner from the same settings;
        // this method does not change the state itself.
        return when (settings.type) {
            ScannerType.Classic -> classicScanner
            ScannerType.LowEnergy -> bleScanner
        }.newScanner(settings)
    }

    override fun start() {
        // Resume goes first so the state leaves Stopped, and then polling starts; below Android 12
        // the permissions cannot change, so no poll is scheduled.
        action(BluetoothController.Action.Resume)
        if (platform.info.isVersionAtLeast(AndroidVersion.Android12)) {
            schedulePermissionCheck()
        }
    }

    override fun stop() {
        // Polling is cancelled before Pause; a PermissionChange arriving in Stopped would be
        // ignored anyway, but cancelling keeps the loop from running while stopped.
        cancelPermissionCheck()
        action(BluetoothController.Action.Pause)
    }

    private fun reduce(
        state: Bluetooth.State.Disabled,
        action: BluetoothController.Action
    ): Bluetooth.State = when (action) {
        // Disabled reacts only to TurnOn and Pause, so a permission change while disabled is
        // ignored; TurnOn rechecks, and permissions revoked earlier give Denied.
        BluetoothController.Action.TurnOn -> if (isAllowed()) Bluetooth.State.Working else Bluetooth.State.Denied
        BluetoothController.Action.Pause -> Bluetooth.State.Stopped
        else -> state
    }

    /**
     * type is a BluetoothDevice type constant; DEVICE_TYPE_DUAL and DEVICE_TYPE_UNKNOWN are
     * rejected with RuntimeException, and only the BLE path uses requestBigMtu.
     */
    override fun peripheral(address: String, type: Int, requestBigMtu: Boolean) = when (type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(address)
        BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(address, requestBigMtu)
        else -> throw RuntimeException("Unsupported device type: $type")
    }

    private fun reduce(
        state: Bluetooth.State.Stopped,
        action: BluetoothController.Action
    ): Bluetooth.State {
        return when (action) {
            // Resume is the only way out of Stopped, and it picks Denied, Disabled or Working by
            // the same rules as a permission change out of Denied.
            BluetoothController.Action.Resume -> if (isAllowed()) {
                if (platform.bluetooth.isEnabled) Bluetooth.State.Working else Bluetooth.State.Disabled
            } else {
                Bluetooth.State.Denied
            }
            else -> state
        }
    }

    private fun reduce(
        state: Bluetooth.State.Working,
        action: BluetoothController.Action
    ): Bluetooth.State {
        // This when lists every Action without else, as do the Bonding, scanning, stopping and
        // Connecting reducers, so a new Action must be handled in each of them before the code
        // compiles.
        return when (action) {
            BluetoothController.Action.TurnOn -> state
            is BluetoothController.Action.Bond -> Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working)
            BluetoothController.Action.Pause -> Bluetooth.State.Stopped
            BluetoothController.Action.StartLowEnergyScan -> Bluetooth.State.LowEnergyScanning
            BluetoothController.Action.StartClassicScan -> Bluetooth.State.ClassicScanning
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
            // Unlike the scanning, bonding and connecting states, Working also rechecks
            // permissions on Resume.
            BluetoothController.Action.Resume -> if (isAllowed()) state else Bluetooth.State.Denied
            is BluetoothController.Action.Connect -> Bluetooth.State.Connecting(action.address, Bluetooth.State.Working)
            is BluetoothController.Action.Bonded,
            is BluetoothController.Action.BondState,
            is BluetoothController.Action.Connected,
            BluetoothController.Action.StopClassicScan,
            BluetoothController.Action.StopLowEnergyScan -> state
        }
    }

    private fun reduce(
        state: Bluetooth.State.Bonding,
        action: BluetoothController.Action
    ): Bluetooth.State {
        // nextState is where Bonding goes once Bonded arrives for its own address; scan actions
        // only rewrite that target. Example: Bonding(a, l, Working) plus StartClassicScan gives
        // Bonding(a, l, ClassicScanning), and Bonded(a) then gives ClassicScanning.
        return when (action) {
            BluetoothController.Action.TurnOn -> state
            is BluetoothController.Action.Bonded -> when {
                // Bonded for another address is ignored.
                action.address == state.address -> state.nextState
                else -> state
            }
            is BluetoothController.Action.BondState -> when (action.address) {
                // The reducer has a side effect here: the matching bond state is pushed to the
                // lock held by this Bonding, and the state itself is kept.
                state.address -> state.also { state.lock.onBondStateChanged(action.state) }
                else -> state
            }
            // The when has only an else branch, so Pause always drops the pending bond and its
            // target.
            BluetoothController.Action.Pause -> when (state.nextState) {
                else -> Bluetooth.State.Stopped
            }
            BluetoothController.Action.StartLowEnergyScan -> when (state.nextState) {
                else -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.LowEnergyScanning)
            }
            BluetoothController.Action.StartClassicScan -> when (state.nextState) {
                else -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.ClassicScanning)
            }
            // TurnOff discards the bonding and its target entirely.
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
            BluetoothController.Action.Resume -> state
            is BluetoothController.Action.Connect,
            is BluetoothController.Action.Bond,
            is BluetoothController.Action.Connected -> state
            // Cancels a queued classic scan by resetting the target to Working; a Working or
            // LowEnergyScanning target is left alone.
            BluetoothController.Action.StopClassicScan -> when (state.nextState) {
                Bluetooth.State.ClassicScanning -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.Working)
                else -> state
            }
            BluetoothController.Action.StopLowEnergyScan -> when (state.nextState) {
                Bluetooth.State.LowEnergyScanning -> Bluetooth.State.Bonding(state.address, state.lock, Bluetooth.State.Working)
                else -> state
            }
        }
    }

    private fun reduce(
        state: Bluetooth.State.LowEnergyScanning,
        action: BluetoothController.Action
    ): Bluetooth.State {
        // BLE scanning never bonds or pauses directly: Bond and Pause go through
        // StoppingLowEnergyScan, which holds the real target until StopLowEnergyScan arrives.
        return when (action) {
            BluetoothController.Action.StartClassicScan,
            BluetoothController.Action.StartLowEnergyScan,
            BluetoothController.Action.TurnOn -> state
            is BluetoothController.Action.Bond -> Bluetooth.State.StoppingLowEnergyScan(
                Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working)
            )
            BluetoothController.Action.Pause -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped)
            BluetoothController.Action.Resume -> state
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
            // Connect, like StopClassicScan, is ignored here; Connect is taken up only from
            // Working or from a stop wrapper aimed at Working or Connecting.
            BluetoothController.Action.StopClassicScan -> state
            // With nothing queued, the stop request returns straight to Working.
            BluetoothController.Action.StopLowEnergyScan -> Bluetooth.State.Working
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
            is BluetoothController.Action.Connect,
            is BluetoothController.Action.Bonded,
            is BluetoothController.Action.BondState,
            is BluetoothController.Action.Connected -> state
        }
    }

    private fun reduce(
        state: Bluetooth.State.ClassicScanning,
        action: BluetoothController.Action
    ): Bluetooth.State {
        // Mirrors BLE scanning: Bond and Pause wait behind StoppingClassicScan, StopClassicScan
        // returns to Working, and TurnOff goes straight to Disabled.
        return when (action) {
            BluetoothController.Action.StartClassicScan, BluetoothController.Action.TurnOn -> state
            is BluetoothController.Action.Bond -> Bluetooth.State.StoppingClassicScan(
                Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working)
            )
            BluetoothController.Action.Pause -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped)
            BluetoothController.Action.StartLowEnergyScan -> state
            BluetoothController.Action.StopClassicScan -> Bluetooth.State.Working
            BluetoothController.Action.StopLowEnergyScan -> state
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
            BluetoothController.Action.Resume,
            is BluetoothController.Action.Connect,
            is BluetoothController.Action.Bonded,
            is BluetoothController.Action.BondState,
            is BluetoothController.Action.Connected -> state
        }
    }

    private fun reduce(
        state: Bluetooth.State.StoppingLowEnergyScan,
        action: BluetoothController.Action
    ): Bluetooth.State {
        // nextState is the state entered once StopLowEnergyScan confirms the scan has stopped; the
        // other branches only retarget it. Example: StoppingLowEnergyScan(Working) plus
        // StartClassicScan gives StoppingLowEnergyScan(ClassicScanning), and StopLowEnergyScan
        // then gives ClassicScanning.
        return when (action) {
            // A start request replaces a Working target; Stopped, bonding, connecting or scanning
            // targets keep priority.
            BluetoothController.Action.StartClassicScan -> state.nextState.let { nextState ->
                when (nextState) {
                    Bluetooth.State.Stopped,
                    is Bluetooth.State.Bonding,
                    is Bluetooth.State.Connecting,
                    Bluetooth.State.ClassicScanning,
                    Bluetooth.State.LowEnergyScanning -> state
                    else -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.ClassicScanning)
                }
            }
            BluetoothController.Action.StartLowEnergyScan -> state.nextState.let { nextState ->
                when (nextState) {
                    Bluetooth.State.Stopped,
                    is Bluetooth.State.Bonding,
                    is Bluetooth.State.Connecting,
                    Bluetooth.State.ClassicScanning,
                    Bluetooth.State.LowEnergyScanning -> state
                    else -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.LowEnergyScanning)
                }
            }
            is BluetoothController.Action.Bond -> state.nextState.let { nextState ->
                when (nextState) {
                    // A pending pause or bond wins; any other target, including a queued scan or
                    // connection, is replaced by a Bonding that returns to Working.
                    Bluetooth.State.Stopped,
                    is Bluetooth.State.Bonding -> state
                    else -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
                }
            }
            // A second Pause keeps the wrapper; otherwise the target becomes Stopped while the
            // scan finishes stopping.
            BluetoothController.Action.Pause -> when (state.nextState) {
                Bluetooth.State.Stopped -> state
                else -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Stopped)
            }
            // Resume undoes a queued pause by retargeting Working, without the permission recheck
            // that Stopped does on Resume.
            BluetoothController.Action.Resume -> when (state.nextState) {
                Bluetooth.State.Stopped -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working)
                else -> state
            }
            // Cancels a queued classic scan.
            BluetoothController.Action.StopClassicScan -> when (state.nextState) {
                Bluetooth.State.ClassicScanning -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Working)
                else -> state
            }
            is BluetoothController.Action.Connect -> when (state.nextState) {
                // Connect replaces a Working or an earlier Connecting target with Connecting to
                // the new address; pause, bond and scan targets are kept.
                Bluetooth.State.Stopped,
                is Bluetooth.State.Bonding,
                Bluetooth.State.ClassicScanning,
                Bluetooth.State.LowEnergyScanning -> state
                else -> Bluetooth.State.StoppingLowEnergyScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working))
            }
            // The stop confirmation unwraps to the queued target, so
            // StoppingLowEnergyScan(Bonding(a, l, Working)) becomes Bonding(a, l, Working).
            BluetoothController.Action.StopLowEnergyScan -> state.nextState
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
            is BluetoothController.Action.Bonded,
            is BluetoothController.Action.BondState,
            BluetoothController.Action.TurnOn,
            is BluetoothController.Action.Connected -> state
            // TurnOff discards the queued target.
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
        }
    }

    private fun reduce(
        state: Bluetooth.State.StoppingClassicScan,
        action: BluetoothController.Action
    ): Bluetooth.State = when (action) {
        // Follows the same queue rules as StoppingLowEnergyScan with the two scans swapped; only
        // StopClassicScan unwraps the target.
        BluetoothController.Action.StartClassicScan -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped,
                is Bluetooth.State.Bonding,
                is Bluetooth.State.Connecting,
                Bluetooth.State.ClassicScanning,
                Bluetooth.State.LowEnergyScanning -> state
                else -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.ClassicScanning)
            }
        }
        BluetoothController.Action.StartLowEnergyScan -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped,
                is Bluetooth.State.Bonding,
                is Bluetooth.State.Connecting,
                Bluetooth.State.ClassicScanning,
                Bluetooth.State.LowEnergyScanning -> state
                else -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.LowEnergyScanning)
            }
        }
        is BluetoothController.Action.Bond -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped,
                is Bluetooth.State.Bonding -> state
                else -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
            }
        }
        BluetoothController.Action.Pause -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped -> state
                else -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Stopped)
            }
        }
        BluetoothController.Action.Resume -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working)
                else -> state
            }
        }
        // StopLowEnergyScan cancels a queued BLE scan.
        BluetoothController.Action.StopLowEnergyScan -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.LowEnergyScanning -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Working)
                else -> state
            }
        }
        is BluetoothController.Action.Connect -> state.nextState.let { nextState ->
            when (nextState) {
                Bluetooth.State.Stopped,
                is Bluetooth.State.Bonding,
                Bluetooth.State.ClassicScanning,
                Bluetooth.State.LowEnergyScanning -> state
                else -> Bluetooth.State.StoppingClassicScan(Bluetooth.State.Connecting(action.address, Bluetooth.State.Working))
            }
        }
        // The stop confirmation makes the queued target the state.
        BluetoothController.Action.StopClassicScan -> state.nextState
        is BluetoothController.Action.Bonded,
        is BluetoothController.Action.BondState,
        BluetoothController.Action.TurnOn,
        is BluetoothController.Action.Connected -> state
        BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
        BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
    }

    /**
     * Connecting holds the address and the state to enter once Connected arrives for that address;
     * scan starts and Bond only change that target. Example: Connecting(a, Working) plus Bond(b,
     * l) gives Connecting(a, Bonding(b, l, Working)), and Connected(a) then gives Bonding(b, l,
     * Working).
     */
    private fun reduce(state: Bluetooth.State.Connecting, action: BluetoothController.Action): Bluetooth.State {
        return when (action) {
            BluetoothController.Action.StartClassicScan -> Bluetooth.State.Connecting(state.address, Bluetooth.State.ClassicScanning)
            BluetoothController.Action.StartLowEnergyScan -> Bluetooth.State.Connecting(state.address, Bluetooth.State.LowEnergyScanning)
            BluetoothController.Action.TurnOn -> state
            BluetoothController.Action.Resume -> state
            is BluetoothController.Action.Connected -> if (action.address == state.address) {
                // Connected for another address is ignored.
                state.nextState
            } else state
            is BluetoothController.Action.Bonded,
            is BluetoothController.Action.BondState -> state
            is BluetoothController.Action.Bond -> Bluetooth.State.Connecting(state.address, Bluetooth.State.Bonding(action.address, action.lock, Bluetooth.State.Working))
            is BluetoothController.Action.Connect,
            BluetoothController.Action.StopClassicScan,
            BluetoothController.Action.StopLowEnergyScan -> state
            BluetoothController.Action.TurnOff -> Bluetooth.State.Disabled
            // Pause, like TurnOff above, drops the pending connection and its target.
            BluetoothController.Action.Pause -> Bluetooth.State.Stopped
            BluetoothController.Action.PermissionChange -> if (isAllowed()) state else Bluetooth.State.Denied
        }
    }

    /**
     * Dispatches over every state type without else; Kotlin picks the overload by the smart-cast
     * state, so a new State subtype needs its own reduce before this compiles.
     */
    internal fun reduce(
        state: Bluetooth.State,
        action: BluetoothController.Action
    ): Bluetooth.State = when (state) {
        is Bluetooth.State.Denied -> reduce(state, action)
        is Bluetooth.State.Disabled -> reduce(state, action)
        is Bluetooth.State.Stopped -> reduce(state, action)
        is Bluetooth.State.Working -> reduce(state, action)
        is Bluetooth.State.Bonding -> reduce(state, action)
        is Bluetooth.State.LowEnergyScanning -> reduce(state, action)
        is Bluetooth.State.ClassicScanning -> reduce(state, action)
        is Bluetooth.State.StoppingLowEnergyScan -> reduce(state, action)
        is Bluetooth.State.StoppingClassicScan -> reduce(state, action)
        is Bluetooth.State.Connecting -> reduce(state, action)
    }

    /**
     * Uses the type the device reports; a dual-mode or unknown device throws RuntimeException, and
     * a BLE peripheral created this way never requests a big MTU.
     */
    override fun peripheral(device: BluetoothDevice): Peripheral = when (device.type) {
        BluetoothDevice.DEVICE_TYPE_CLASSIC -> peripheralClassic(device)
        BluetoothDevice.DEVICE_TYPE_LE -> peripheralBle(device)
        else -> throw RuntimeException("Unsupported device type: ${device.type}")
    }
}
