/*
 * Defines the reader scanner contract: a state machine driven by action() and watched through
 * state. The create factory maps a reader model to either a classic Bluetooth configuration,
 * matched by device class, or a BLE configuration, matched by main service UUID, and then builds
 * ReaderScannerImpl. The states cover Bluetooth being off, initialization, active scanning with
 * the devices found so far, a stopping phase that remembers where to go next, and the final Done
 * or Failed outcome. Actions split into public commands and nested event types used while
 * scanning. A shared logger is declared at the end.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.bluetooth.le.BluetoothLe
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * This is the device class that identifies the classic Bluetooth DatecsV1 reader during a scan.
 */
private const val BLUETOOTH_CLASS_DATECS_V1 = 0x1f00
private const val CHECK_BLUETOOTH_TIMEOUT_MS = 500L
private const val ZALSAVEL_NAME_PREFIX = "zalsaVel"

/**
 * Each BLE reader model is recognized by its own main service UUID.
 */
internal val DATECS_V2_MAIN_SERVICE_UUID: UUID = UUID.fromString("45839c65-9f4d-6a5f-2a43-a45b9532aab1")
internal val DATECS_V3_MAIN_SERVICE_UUID: UUID = UUID.fromString("45839c65-9f4d-6a5f-2a43-a45b9532aab4")

interface ReaderScanner {

    enum class Error {
        Cancelled,
        Failed
    }

    companion object {

        internal fun create(
            model: ReaderModel,
            bluetooth: Bluetooth,
            bluetoothLe: BluetoothLe,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?
        ): ReaderScanner {
            // The integrated models get their own error message, and any model other than
            // DatecsV1, V2 or V3 also throws, so callers may pass only those three.
            val readerScannerConfiguration: ReaderScannerConfiguration = when (model) {
                ReaderModel.DatecsV1 -> ClassicReaderScannerConfiguration(model, BLUETOOTH_CLASS_DATECS_V1)
                ReaderModel.DatecsV2 -> BleReaderScannerConfiguration(model, DATECS_V2_MAIN_SERVICE_UUID)
                ReaderModel.DatecsV3 -> BleReaderScannerConfiguration(model, DATECS_V3_MAIN_SERVICE_UUID)
                ReaderModel.DatecsTerminal2, ReaderModel.DatecsTouchV1 ->
                    throw IllegalArgumentException("Can't scan for integrated reader $model")

                else -> throw IllegalArgumentException("Can't scan for reader $model")
            }

            // Scanning work runs on Dispatchers.IO.
            return ReaderScannerImpl(
                Dispatchers.IO,
                bluetooth,
                bluetoothLe,
                readerScannerConfiguration,
                readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker
            )
        }
    }

    sealed class State {
        object BluetoothDisabled : State() {

            override fun toString(): String = "BluetoothDisabled"
        }

        object Initial : State() {

            override fun toString(): String = "Initial"
        }

        object InitializingScanner : State() {

            override fun toString(): String = "InitializingScanner"
        }

        /**
         * Scanning keeps the BluetoothScanner and its Job so they can be torn down later. The
         * constructor is internal, so only module code can create this state.
         */
        class Scanning internal constructor(
            val devices: List<Device>,
            internal val scanner: BluetoothScanner?,
            internal val scanningJob: Job?
        ) : State() {

            override fun toString(): String = "Scanning"
        }

        /**
         * Stores the state to enter once stopping has finished.
         */
        class StoppingScanner internal constructor(
            internal val nextState: State
        ) : State() {

            override fun toString(): String = "StoppingScanner"
        }

        class Done(val device: Device) : State() {

            /**
             * Only Done puts data in its string, the device address, so logs show which reader was
             * chosen.
             */
            override fun toString(): String = "Done[${device.address}]"
        }

        class Failed(val error: ReaderScanner.Error) : State() {

            override fun toString(): String = "Failed"
        }
    }

    sealed class Action {

        object Start : Action() {

            override fun toString(): String = "Start"
        }

        object Stop : Action() {

            override fun toString(): String = "Stop"
        }

        /**
         * Picks a device by a tag string rather than by a Device object.
         */
        class Select(val tag: String) : Action() {

            override fun toString(): String = "Select[$tag]"
        }

        sealed class Internal : Action() {

            class DeviceFound(
                val scanResult: ScanResult,
                val isPowerOn: Boolean
            ) : Action() {

                override fun toString(): String = "DeviceFound[${scanResult.name},${scanResult.address}]"
            }

            class DeviceLost(val scanResult: ScanResult) : Action() {

                override fun toString(): String = "DeviceLost[${scanResult.name},${scanResult.address}]"
            }

            /**
             * Passes the started scanner and its job to the state machine so Scanning can hold
             * them. Its string reads "ScannerThreadStarted".
             */
            class ScannerStarted(
                val scanner: BluetoothScanner?,
                val scanningJob: Job?
            ) : Internal() {

                override fun toString(): String = "ScannerThreadStarted"
            }

            object ScannerThreadStopped : Internal() {

                override fun toString(): String = "ScannerThreadStopped"
            }

            object BluetoothDisabled : Internal() {

                override fun toString(): String = "BluetoothDisabled"
            }

            object ReaderConnectionAvailable : Internal() {

                override fun toString(): String = "ReaderConnectionAvailable"
            }
        }
    }

    // Written fully qualified because the nested State class shadows the commons State type.
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)
}

/**
 * Created once, on first use, and shared by every scanner.
 */
val Log.Companion.readerScanner: Log by lazy { Log.get("ReaderScanner") }
