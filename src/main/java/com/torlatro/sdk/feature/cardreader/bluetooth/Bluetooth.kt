package com.torlatro.sdk.feature.cardreader.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.meta.Platform
import java.util.concurrent.TimeUnit

/**
 * The Bluetooth adapter as the readers see it: its state, scans, peripherals and bonding.
 */
interface Bluetooth {
    /**
     * Fully qualified because the nested State shadows the commons State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    fun start()

    fun stop()

    /**
     * @throws SecurityException when the permissions the scan needs are not granted
     */
    fun scan(settings: ScannerSettings): BluetoothScanner

    /**
     * [type] is a BluetoothDevice DEVICE_TYPE_ constant (1 classic, 2 low energy).
     */
    fun peripheral(address: String, type: Int, requestBigMtu: Boolean = false): Peripheral

    fun peripheral(device: BluetoothDevice): Peripheral

    /**
     * Bonds with a classic [peripheral], blocking up to [timeout].
     */
    fun bondWith(peripheral: Peripheral, timeout: Long, timeUnit: TimeUnit): BondResult

    /**
     * Scans, bonding and connecting exclude each other: a request waits in nextState until the
     * current one ends.
     */
    sealed class State {
        override fun toString(): String = javaClass.simpleName

        object Stopped : State()
        object Denied : State()
        object Disabled : State()
        object Working : State()
        object LowEnergyScanning : State()
        object ClassicScanning : State()

        class Bonding(val address: String, val lock: ConnectionLock, val nextState: State) : State() {
            override fun toString() = "Bonding($nextState)"
        }

        class Connecting(val address: String, val nextState: State) : State() {
            override fun toString() = "Connecting($nextState)"
        }

        class StoppingLowEnergyScan(val nextState: State) : State() {
            override fun toString() = "StoppingLowEnergyScan($nextState)"
        }

        class StoppingClassicScan(val nextState: State) : State() {
            override fun toString() = "StoppingClassicScan($nextState)"
        }
    }

    companion object {
        /**
         * The loop the Bluetooth state machine and its scanners run on.
         */
        val eventsLoop: EventsLoop by lazy { EventsLoop.create("bluetooth") }

        fun create(context: Context): Bluetooth =
            BluetoothImpl(context.applicationContext, Platform, BluetoothBroadcastsReceiver())
    }
}

/**
 * The side of [Bluetooth] its scanners, peripherals and broadcasts drive.
 */
internal interface BluetoothController : Bluetooth {
    fun action(action: Action): Boolean

    sealed class Action {
        override fun toString(): String = javaClass.simpleName

        object Resume : Action()
        object Pause : Action()
        object TurnOn : Action()
        object TurnOff : Action()
        object PermissionChange : Action()
        object StartLowEnergyScan : Action()
        object StopLowEnergyScan : Action()
        object StartClassicScan : Action()
        object StopClassicScan : Action()

        class Bond(val address: String, val lock: ConnectionLock) : Action()
        class Bonded(val address: String) : Action()
        class BondState(val address: String, val state: Int) : Action()
        class Connect(val address: String) : Action()
        class Connected(val address: String) : Action()
    }
}

/**
 * Outcome of [Bluetooth.bondWith].
 */
sealed class BondResult {
    override fun toString(): String = javaClass.simpleName

    object Bonded : BondResult()
    object AlreadyBonded : BondResult()
    object Failed : BondResult()
}

val Log.Companion.bluetooth: Log by lazy { Log.get("Bluetooth") }
