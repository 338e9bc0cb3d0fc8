/*
 * Drives one pairing run for a discovered reader. It creates a ReaderSettings flow from the
 * PairingManager and turns its states into PairingState values for callers. Pairing starts from
 * the constructor: startPairing attaches an observer on the background events loop and then sends
 * a Start action. Each ReaderSettings state goes through handleReaderSettingsState, which bridges
 * it, emits it with a Datadog action only when it changes, and answers some states with follow-up
 * actions such as model selection, code confirmation, connect or bond. cancel detaches the
 * observer, stops the flow and emits Cancelled.
 */
package com.torlatro.sdk.feature.cardreader.readers.headless

import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings
import com.torlatro.sdk.headless.readers.DiscoveredReader
import com.torlatro.sdk.headless.readers.PairingSession
import com.torlatro.sdk.headless.readers.PairingState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Wraps ReaderSettings as a PairingSession for progress tracking.
 * Translates ReaderSettings.State to PairingState and bridges to Datadog action tracking.
 */
internal class ReaderSettingsPairingSession(
    private val deviceToPair: DiscoveredReader,
    private val pairingManager: PairingManager,
    private val datadogUtil: DatadogUtil,
    private val onFinalize: () -> Unit,
) : PairingSession {

    /**
     * Starts at Initial. It must be declared above the init block, because Kotlin runs
     * initializers in textual order and startPairing already emits into it.
     */
    private val _states = MutableStateFlow<PairingState>(PairingState.Initial)
    override val state: Flow<PairingState> = _states.asStateFlow()

    /**
     * Both fields must be declared before the init block. If they were declared after it, their
     * null initializers would run after startPairing and clear the values it set, leaving cancel
     * nothing to detach or stop.
     */
    private var readerSettings: ReaderSettings? = null
    private var settingsStateObserver: StateObserver<ReaderSettings.State>? = null

    init {
        startPairing()
    }

    /**
     * Maps each internal state to a coarser PairingState, and for SelectModel, ConfirmCode and
     * FinalizingBonding it also performs side effects. These run every time the state arrives,
     * even when emitState later drops an unchanged result.
     */
    private fun bridgeReaderSettingsState(settingsState: ReaderSettings.State): PairingState {
        return when (settingsState) {
            is ReaderSettings.State.Initial -> PairingState.Initial

            // Error states
            is ReaderSettings.State.BluetoothDisabled -> {
                PairingState.Failed("Bluetooth disabled", null)
            }
            is ReaderSettings.State.DirectPairFailed -> {
                PairingState.Failed("Direct pairing failed", null)
            }
            is ReaderSettings.State.BondFailed -> {
                // The failure message is the string form of the bond error, and no further detail
                // is attached.
                PairingState.Failed(settingsState.error.toString(), null)
            }
            is ReaderSettings.State.Invalid -> {
                PairingState.Failed("Invalid state", null)
            }

            // Initialization states
            is ReaderSettings.State.Loading,
            is ReaderSettings.State.Readers,
            is ReaderSettings.State.DirectPairScanning,
            -> {
                PairingState.Connecting
            }

            // Model selection
            is ReaderSettings.State.LoadingModels,
            is ReaderSettings.State.PowerOnReader,
            is ReaderSettings.State.StartPairingMode,
            is ReaderSettings.State.Scanning,
            is ReaderSettings.State.Info,
            is ReaderSettings.State.ConnectWithUsb,
            -> {
                PairingState.Connecting
            }

            is ReaderSettings.State.SelectModel -> {
                // Answers model selection automatically with the discovered reader's model, so the
                // caller is never asked to choose.
                val readerModel = deviceToPair.model.toCardReaderReaderModel()
                readerSettings?.action(ReaderSettings.Action.SelectModel(readerModel))
                PairingState.Connecting
            }

            // Bonding
            is ReaderSettings.State.CheckingBondStatus,
            is ReaderSettings.State.Bonding,
            is ReaderSettings.State.AdvertisingStopNeeded,
            -> {
                PairingState.Connecting
            }

            // User interaction
            is ReaderSettings.State.ConfirmCode -> {
                // The code is confirmed from here right away, while callers still see ConfirmCode
                // with the code. For ConfirmCodeOnReader no action is sent from this side.
                readerSettings?.action(ReaderSettings.Action.ConfirmCode)
                PairingState.ConfirmCode(settingsState.code)
            }
            is ReaderSettings.State.ConfirmCodeOnReader -> {
                PairingState.ConfirmCode(settingsState.code)
            }

            // Finalization
            is ReaderSettings.State.FinalizingBonding -> {
                // onFinalize runs before Finalizing is emitted, and it runs again each time
                // FinalizingBonding is delivered.
                onFinalize()
                PairingState.Finalizing
            }
            is ReaderSettings.State.BondSuccess -> {
                PairingState.Success
            }
        }
    }

    /**
     * Emits and tracks only when the new value is != the current one. Many consecutive internal
     * states that all bridge to Connecting therefore produce a single Datadog action.
     */
    private fun emitState(pairingState: PairingState) {
        if (_states.value != pairingState) {
            _states.value = pairingState
            pairingState.trackDatadogAction(datadogUtil, deviceToPair)
        }
    }

    /**
     * Bridging and emission come first, so Connecting is published before the auto-connect or bond
     * action is sent.
     */
    private fun handleReaderSettingsState(state: ReaderSettings.State) {
        val pairingState = bridgeReaderSettingsState(state)
        emitState(pairingState)

        // Handle auto-connect
        if (state is ReaderSettings.State.Readers) {
            // A Readers state is answered with ConnectReader without involving the caller.
            readerSettings?.action(ReaderSettings.Action.ConnectReader)
        } else if (state is ReaderSettings.State.Scanning) {
            handleScanningState(state)
        }
    }

    private fun handleScanningState(scanningState: ReaderSettings.State.Scanning) {
        fun Device.isMatched(): Boolean {
            return this.address == deviceToPair.address
        }

        // Only the first scanned device whose address equals the discovered reader's address is
        // bonded. Without a match nothing is sent, and later Scanning updates are checked again.
        val device = scanningState.devices.firstOrNull { it.isMatched() }
        device?.let {
            readerSettings?.action(ReaderSettings.Action.BondDevice(it.address))
        }
    }

    private fun startPairing() {
        readerSettings = pairingManager.createReaderSettings()

        settingsStateObserver =
            object : StateObserver<ReaderSettings.State> {
                override fun onNext(state: ReaderSettings.State) {
                    handleReaderSettingsState(state)
                }
            }

        // The observer is attached before Start is sent, so states produced by Start reach
        // handleReaderSettingsState, delivered on EventsLoop.background.
        readerSettings?.state?.addObserver(
            settingsStateObserver!!,
            EventsLoop.background,
        )

        // Publishes Connecting directly, moving the session off Initial before any internal state
        // has been bridged.
        emitState(PairingState.Connecting)

        // A Device is built only when the discovered reader has an address; otherwise Start gets a
        // null device and only the model. A missing code becomes an empty string and a missing
        // rssi becomes 0.
        val device = deviceToPair.address?.let { address ->
            Device(
                name = deviceToPair.name,
                color = deviceToPair.color.toCardReaderReaderColor(),
                code = deviceToPair.code.orEmpty(),
                address = address,
                rssi = deviceToPair.rssi?.toShort() ?: 0.toShort(),
                isPowerOn = deviceToPair.isSignalConnected,
            )
        }

        val variantApk = deviceToPair.model.toCardReaderReaderModel()

        readerSettings?.action(
            ReaderSettings.Action.Start(
                device = device,
                model = variantApk,
            ),
        )
    }

    override fun cancel() {
        // Detaching before Stop keeps any states produced by Stop from being bridged and
        // overwriting Cancelled.
        settingsStateObserver?.let { observer ->
            readerSettings?.state?.removeObserver(observer)
        }
        readerSettings?.action(ReaderSettings.Action.Stop)
        emitState(PairingState.Cancelled)
    }
}
