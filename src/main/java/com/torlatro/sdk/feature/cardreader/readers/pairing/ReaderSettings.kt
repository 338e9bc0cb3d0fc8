/*
 * Declares the pairing wizard's contract: callers send Action values through action() and watch
 * the sealed State through state, while the ReaderSettingsImpl built by create holds the
 * transitions. Several states hold the helper that drives that step (a ReadersInfoLoader,
 * ReaderModelPicker, ReaderScanner or ReaderBonder). Those helpers report back as the matching
 * *StateChanged actions, so their results come through the same action() entry point as user
 * input. Once a model is chosen, the states carry model and isModelAutoSelected along; once a
 * device is chosen, they also carry device and directlyPairType.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import java.util.UUID

/**
 * The reader settings and pairing wizard: paired readers, model choice, scanning, bonding and the
 * outcome. Each state's toString gives only its name.
 */
internal interface ReaderSettings {

    /**
     * Fully qualified because the nested State shadows the commons State type.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * The single entry point for user choices and for reports from the helpers held in the states;
     * the implementation picks the next state.
     */
    fun action(action: Action)

    sealed class State {
        override fun toString(): String = javaClass.simpleName

        object Initial : State()

        object Invalid : State()

        /**
         * Bluetooth went off in [nextState], which resumes when an action arrives.
         */
        class BluetoothDisabled(val nextState: State) : State()

        // Holds the loader that fetches the paired readers' info; its results come back as
        // ReadersInfoLoaderStateChanged.
        class Loading(
            val invalidateIfEmpty: Boolean,
            val readersInfoLoader: ReadersInfoLoader,
            val directPair: DirectPairData? = null,
        ) : State()

        // Keeps the same loader as Loading, alongside the readers to show and any pending
        // directPair.
        class Readers(
            val readers: List<CardReaderState>,
            val readersInfoLoader: ReadersInfoLoader,
            val directPair: DirectPairData? = null,
        ) : State()

        // The picker's results come back as ReaderModelPickerStateChanged; SelectModel keeps the
        // picker next to the models it offered.
        class LoadingModels(val readerModelPicker: ReaderModelPicker) : State()

        class SelectModel(val availableModels: List<AvailableModel>, val readerModelPicker: ReaderModelPicker) : State()

        // PowerOnReader, StartPairingMode, Info and ConnectWithUsb have the same two fields and
        // differ only by type.
        class PowerOnReader(val model: ReaderModel, val isModelAutoSelected: Boolean) : State()

        class StartPairingMode(val model: ReaderModel, val isModelAutoSelected: Boolean) : State()

        class Info(val model: ReaderModel, val isModelAutoSelected: Boolean) : State()

        class ConnectWithUsb(val model: ReaderModel, val isModelAutoSelected: Boolean) : State()

        // The scanner's updates come back as ReaderScannerStateChanged; devices is the list this
        // state shows.
        class Scanning(
            val model: ReaderModel,
            val devices: List<Device>,
            val isModelAutoSelected: Boolean,
            val readerScanner: ReaderScanner,
        ) : State()

        // Like Scanning, but it carries directPair in place of isModelAutoSelected.
        class DirectPairScanning(
            val model: ReaderModel,
            val devices: List<Device>,
            val directPair: DirectPairData,
            val readerScanner: ReaderScanner,
        ) : State()

        class DirectPairFailed(val directPair: DirectPairData) : State()

        // The last device state without a ReaderBonder; from Bonding through FinalizingBonding,
        // each state also holds a readerBonder.
        class CheckingBondStatus(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
        ) : State()

        class Bonding(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            val readerBonder: ReaderBonder,
        ) : State()

        class AdvertisingStopNeeded(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            val readerBonder: ReaderBonder,
        ) : State()

        // Same fields as ConfirmCodeOnReader; code is the pairing code, and only the type tells
        // the two apart.
        class ConfirmCode(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            val readerBonder: ReaderBonder,
        ) : State()

        class ConfirmCodeOnReader(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            val readerBonder: ReaderBonder,
        ) : State()

        class FinalizingBonding(
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
            val readerBonder: ReaderBonder,
        ) : State()

        // Carries the bonded reader's tag and CardReaderInfo instead of model and device.
        class BondSuccess(val tag: String, val info: CardReaderInfo, val directlyPairType: DirectPairType?) : State()

        // Keeps model, device and the flags but drops the readerBonder.
        class BondFailed(
            val error: ReaderBonder.Error,
            val model: ReaderModel,
            val device: Device,
            val isModelAutoSelected: Boolean,
            val directlyPairType: DirectPairType?,
        ) : State()
    }

    sealed class Action {
        override fun toString(): String = javaClass.simpleName

        /**
         * With both [device] and [model] bonding starts at once; otherwise the paired readers are
         * loaded first, then [directPair] (if any) is followed.
         */
        class Start(
            val device: Device? = null,
            val model: ReaderModel? = null,
            val directPair: DirectPairData? = null,
        ) : Action()

        /**
         * Singleton actions carry no data; the current state supplies the context they act on.
         */
        object Stop : Action()
        object Return : Action()
        object Continue : Action()
        object ConnectReader : Action()
        object ResetDirectPair : Action()
        object ConfirmCode : Action()
        object Info : Action()
        object ConnectWithUsb : Action()
        object DirectPairFailed : Action()

        /**
         * Names the reader by its tag, the same key ReadersStorage uses.
         */
        class Forget(val tag: String) : Action()
        class SelectModel(val model: ReaderModel) : Action()
        /**
         * Picks the device by address string rather than by Device object.
         */
        class BondDevice(val address: String) : Action()
        class SwitchToDirectPair(val directPair: DirectPairData) : Action()

        /**
         * Reports from helpers and from the readers manager, wrapped as actions so they go through
         * action() like user input.
         */
        class ReadersInfoLoaderStateChanged(val state: ReadersInfoLoader.State) : Action()
        class ReaderModelPickerStateChanged(val state: ReaderModelPicker.State) : Action()
        class ReaderScannerStateChanged(val state: ReaderScanner.State) : Action()
        class ReaderBonderStateChanged(val state: ReaderBonder.State) : Action()
        class ReadersManagerStateChanged(val state: ReadersManager.State) : Action()
    }

    companion object {
        /**
         * Wraps analytics in a reporter tied to the same id. The factories let the implementation
         * make a fresh loader or picker, a scanner per model, or a bonder per model and device.
         */
        fun create(
            id: UUID,
            readersManager: ReadersManager,
            analytics: Analytics,
            readersInfoLoaderFactory: () -> ReadersInfoLoader,
            readerModelPickerFactory: () -> ReaderModelPicker,
            readerScannerFactory: (ReaderModel) -> ReaderScanner,
            readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
            eventsLoop: EventsLoop,
        ): ReaderSettings = ReaderSettingsImpl(
            id,
            readersManager,
            ReaderConnectorAnalyticsReporter(id, analytics),
            readersInfoLoaderFactory,
            readerModelPickerFactory,
            readerScannerFactory,
            readerBonderFactory,
            eventsLoop,
        )
    }
}
