/*
 * Runs the card reader pairing and settings flow as one state machine. Each Action is reduced
 * against the current State to give a new State, and mutate then applies the side effects of that
 * change. States carry the helpers they need (readers info loader, model picker, scanner, bonder).
 * mutate starts a helper when it first appears in a state and stops it when no state holds it any
 * longer, adding or removing the matching observer at the same time. Helper progress comes back as
 * Actions through those observers, so user input and helper updates go through the same reducer.
 * Stop leads to Invalid from every state.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import androidx.annotation.VisibleForTesting
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.AdvertisingStopNeeded
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BondFailed
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.BondSuccess
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Bonding
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.CheckingBondStatus
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.ConfirmCode
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.ConfirmCodeOnReader
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.ConnectWithUsb
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.DirectPairFailed
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.DirectPairScanning
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.FinalizingBonding
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Info
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Initial
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Invalid
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Loading
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.LoadingModels
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.PowerOnReader
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Readers
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.Scanning
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.SelectModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State.StartPairingMode
import java.util.UUID

/**
 * Holds the State of one session and the helpers built by the injected factories. The reducer
 * calls a factory each time it enters a state that needs a new helper, and later states carry that
 * same instance forward until it is dropped.
 */
@VisibleForTesting
internal class ReaderSettingsImpl(
    id: UUID,
    private val readersManager: ReadersManager,
    private val reporter: ReaderConnectorAnalyticsReporter,
    private val readersInfoLoaderFactory: () -> ReadersInfoLoader,
    private val readerModelPickerFactory: () -> ReaderModelPicker,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
    private val readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
    private val eventsLoop: EventsLoop,
) : ReaderSettings {

    /**
     * Runs the reducer inside state.update, so the State it returns becomes the new value. The
     * helper observers call this directly, and public callers reach it through action. Every
     * reduction is logged with its before and after states, even when reduce returns current
     * unchanged.
     */
    private fun actionInternal(action: Action) = state.update { current ->
        reduce(current, action)
            .also { logger.d("State: $current -> $it. Action: $action") }
    }

    /**
     * Keyed by the session id, so log lines from different ReaderSettingsImpl instances can be
     * told apart.
     */
    private val logger = Log.readerSettings[id.toString()]

    /**
     * Each observer here turns one helper's state change into the matching Action and passes it
     * straight to actionInternal. Observers are added to and removed from helpers only by the
     * mutate functions below.
     */
    private val readersInfoObserver = object : StateObserver<ReadersInfoLoader.State> {
        override fun onNext(state: ReadersInfoLoader.State) = actionInternal(Action.ReadersInfoLoaderStateChanged(state))
    }

    private val readerModelPickerObserver = object : StateObserver<ReaderModelPicker.State> {
        override fun onNext(state: ReaderModelPicker.State) = actionInternal(Action.ReaderModelPickerStateChanged(state))
    }

    private val readersScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(state: ReaderScanner.State) = actionInternal(Action.ReaderScannerStateChanged(state))
    }

    private val readerBonderObserver = object : StateObserver<ReaderBonder.State> {
        override fun onNext(state: ReaderBonder.State) = actionInternal(Action.ReaderBonderStateChanged(state))
    }

    private val readersManagerObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(state: ReadersManager.State) = actionInternal(Action.ReadersManagerStateChanged(state))
    }

    /**
     * Starts as Initial, which holds no helpers, so nothing runs until an action moves the state
     * on.
     */
    override val state: MutableState<ReaderSettings.State>

    /**
     * Assigned in init, after the observer fields above, so the observers that mutate registers
     * are already initialized whenever mutate runs.
     */
    init {
        state = MutableState.create<State>(Initial, ::mutate)
    }

    /**
     * Decides whether a model must go through the PowerOnReader and StartPairingMode steps before
     * scanning. DatecsV1 needs them, while DatecsV2 and DatecsV3 go straight to Scanning.
     */
    private fun isSetupRequired(model: ReaderModel): Boolean = when (model) {
        ReaderModel.DatecsV2, ReaderModel.DatecsV3 -> false
        // These two models throw AssertionError here. Any path that reaches isSetupRequired
        // (picker Done, Return from Scanning) must never carry them, or the reducer throws inside
        // state.update.
        ReaderModel.DatecsTouchV1, ReaderModel.DatecsTerminal2 -> throw AssertionError()
        ReaderModel.DatecsV1 -> true
    }

    /**
     * Acts only when one side is null. Entering a bonding state from a state without a bonder adds
     * the observer and sends Start; leaving for a state without one removes the observer and sends
     * Stop. Between two bonding states, such as Bonding and ConfirmCode, both sides are non-null
     * and nothing is done, so the same bonder keeps running.
     */
    private fun mutateReaderBonder(old: ReaderBonder?, bonder: ReaderBonder?) {
        // The observer is removed before Stop, so whatever the stopped bonder reports afterwards
        // does not reach the reducer.
        if (old != null && bonder == null) {
            old.state.removeObserver(readerBonderObserver)
            old.action(ReaderBonder.Action.Stop)
        }

        // The observer is added before Start, so the bonder's reports after starting are delivered
        // to the reducer.
        if (old == null && bonder != null) {
            bonder.state.addObserver(readerBonderObserver, eventsLoop)
            bonder.action(ReaderBonder.Action.Start)
        }
    }

    /**
     * Same null-only rule as for the bonder. Going from LoadingModels to SelectModel keeps the
     * running picker, while leaving both of those states stops it.
     */
    private fun mutateReaderModelPicker(old: ReaderModelPicker?, picker: ReaderModelPicker?) {
        if (old != null && picker == null) {
            old.state.removeObserver(readerModelPickerObserver)
            old.action(ReaderModelPicker.Action.Stop)
        }

        if (old == null && picker != null) {
            picker.state.addObserver(readerModelPickerObserver, eventsLoop)
            picker.action(ReaderModelPicker.Action.Start)
        }
    }

    /**
     * The scanner is also compared by identity. When a state swaps in a new scanner, for example
     * after a Failed update calls readerScannerFactory, the old instance is stopped and the new
     * one started. Moving from Scanning to Scanning with the same instance does nothing.
     */
    private fun mutateReaderScanner(old: ReaderScanner?, scanner: ReaderScanner?) {
        if (old != null && (scanner == null || old !== scanner)) {
            old.state.removeObserver(readersScannerObserver)
            old.action(ReaderScanner.Action.Stop)
        }

        if (scanner != null && (old == null || old !== scanner)) {
            scanner.state.addObserver(readersScannerObserver, eventsLoop)
            scanner.action(ReaderScanner.Action.Start)
        }
    }

    /**
     * Null-only rule again. Going from Loading to Readers passes the same loader along and keeps
     * it running, while going from Readers to LoadingModels stops it.
     */
    private fun mutateReadersInfoLoader(old: ReadersInfoLoader?, loader: ReadersInfoLoader?) {
        if (old != null && loader == null) {
            old.state.removeObserver(readersInfoObserver)
            old.action(ReadersInfoLoader.Action.Stop)
        }

        if (old == null && loader != null) {
            loader.state.addObserver(readersInfoObserver, eventsLoop)
            loader.action(ReadersInfoLoader.Action.Start)
        }
    }

    /**
     * The readers manager is only observed here and never sent Start or Stop. It is supplied
     * through the constructor rather than built by a factory.
     */
    private fun mutateReadersManager(old: ReadersManager?, manager: ReadersManager?) {
        if (old != null && manager == null) {
            old.state.removeObserver(readersManagerObserver)
        }

        if (old == null && manager != null) {
            manager.state.addObserver(readersManagerObserver, eventsLoop)
        }
    }

    /**
     * Maps a bonder state onto the matching settings State shared by all five bonding states. Each
     * result carries the model, device, auto-selection flag, direct pair type and the same bonder,
     * so mutate keeps that bonder running. Done and Failed leave the bonder out, which makes
     * mutate stop it; Done also drops model and device and keeps only the reader's tag and info.
     * Any other bonder state keeps current.
     */
    private fun onBondingOngoing(
        current: State,
        model: ReaderModel,
        device: Device,
        readerBonder: ReaderBonder,
        isModelAutoSelected: Boolean,
        directPairType: DirectPairType?,
        state: ReaderBonder.State,
    ): State = when (state) {
        is ReaderBonder.State.Connecting -> Bonding(model, device, isModelAutoSelected, directPairType, readerBonder)
        is ReaderBonder.State.ConfirmCode -> ConfirmCode(state.code, model, device, isModelAutoSelected, directPairType, readerBonder)
        is ReaderBonder.State.ConfirmCodeOnReader -> ConfirmCodeOnReader(state.code, model, device, isModelAutoSelected, directPairType, readerBonder)
        is ReaderBonder.State.AdvertisingStopNeeded -> AdvertisingStopNeeded(model, device, isModelAutoSelected, directPairType, readerBonder)
        is ReaderBonder.State.Finalizing -> FinalizingBonding(model, device, isModelAutoSelected, directPairType, readerBonder)
        is ReaderBonder.State.Done -> BondSuccess(state.tag, state.info, directPairType)
        is ReaderBonder.State.Failed -> BondFailed(state.error, model, device, isModelAutoSelected, directPairType)
        else -> current
    }

    /**
     * Returns the bonder a state owns. BluetoothDisabled recurses into the state it wraps, so
     * wrapping or unwrapping a bonding state leaves its bonder untouched instead of stopping it.
     */
    private fun ReaderSettings.State?.readerBonderOrNull(): ReaderBonder? = when (this) {
        is BluetoothDisabled -> nextState.readerBonderOrNull()
        is Bonding -> readerBonder
        is AdvertisingStopNeeded -> readerBonder
        is ConfirmCode -> readerBonder
        is ConfirmCodeOnReader -> readerBonder
        is FinalizingBonding -> readerBonder
        else -> null
    }

    /**
     * Same lookup for the model picker, also seen through a BluetoothDisabled wrapper.
     */
    private fun ReaderSettings.State?.readerModelPickerOrNull(): ReaderModelPicker? = when (this) {
        is BluetoothDisabled -> nextState.readerModelPickerOrNull()
        is LoadingModels -> readerModelPicker
        is SelectModel -> readerModelPicker
        else -> null
    }

    /**
     * Regular and direct pair scanning both hold a scanner, so mutate compares instances across
     * the two kinds as well.
     */
    private fun ReaderSettings.State?.readerScannerOrNull(): ReaderScanner? = when (this) {
        is BluetoothDisabled -> nextState.readerScannerOrNull()
        is ReaderSettings.State.Scanning -> readerScanner
        is DirectPairScanning -> readerScanner
        else -> null
    }

    /**
     * Loading and Readers hold one shared loader, which Readers receives from Loading.
     */
    private fun ReaderSettings.State?.readersInfoLoaderOrNull(): ReadersInfoLoader? = when (this) {
        is BluetoothDisabled -> nextState.readersInfoLoaderOrNull()
        is Loading -> readersInfoLoader
        is Readers -> readersInfoLoader
        else -> null
    }

    // The readers manager is only observed while the bond status is being checked
    private fun ReaderSettings.State?.readersManagerOrNull(): ReadersManager? = when (this) {
        is CheckingBondStatus -> readersManager
        else -> null
    }

    /**
     * Builds the Device for a direct pair whose Bluetooth address is already known. The pairing
     * code fills both the first and the third arguments, and the last two values are fixed as
     * written.
     */
    private fun DirectPairData.toDevice(bluetoothAddress: String): Device = Device(
        code,
        readerColor,
        code,
        bluetoothAddress,
        0,
        true,
    )

    /**
     * Public entry point. The action is queued on eventsLoop instead of being reduced at once, so
     * caller actions are reduced on the same loop the helper observers are registered with.
     */
    override fun action(action: Action) {
        eventsLoop.post {
            actionInternal(action)
        }
    }

    // Starts the helpers owned by the new state and stops those the old state no longer shares with it
    @VisibleForTesting
    internal fun mutate(old: State, state: State) {
        // Helpers are handled in a fixed order: loader, picker, scanner, bonder, then manager.
        // Each call compares what the old and new states hold, so one transition can stop one
        // helper and start another.
        mutateReadersInfoLoader(old.readersInfoLoaderOrNull(), state.readersInfoLoaderOrNull())
        mutateReaderModelPicker(old.readerModelPickerOrNull(), state.readerModelPickerOrNull())
        mutateReaderScanner(old.readerScannerOrNull(), state.readerScannerOrNull())
        mutateReaderBonder(old.readerBonderOrNull(), state.readerBonderOrNull())
        mutateReadersManager(old.readersManagerOrNull(), state.readersManagerOrNull())

        // Reported after the helpers are adjusted, with both states, once for every call to
        // mutate.
        reporter.report(old, state)
    }

    /**
     * Dispatches to the overload for the concrete State. The when has no else, so adding a State
     * subtype fails to compile until it gets a branch here.
     */
    @VisibleForTesting
    @Suppress("ReturnCount")
    internal fun reduce(current: State, action: Action): State = when (current) {
        is Initial -> reduce(current, action)
        is BluetoothDisabled -> reduce(current, action)
        is Loading -> reduce(current, action)
        is Readers -> reduce(current, action)
        is LoadingModels -> reduce(current, action)
        is SelectModel -> reduce(current, action)
        is PowerOnReader -> reduce(current, action)
        is StartPairingMode -> reduce(current, action)
        is ReaderSettings.State.Scanning -> reduce(current, action)
        is DirectPairScanning -> reduce(current, action)
        is DirectPairFailed -> reduce(current, action)
        is CheckingBondStatus -> reduce(current, action)
        is Bonding -> reduce(current, action)
        is AdvertisingStopNeeded -> reduce(current, action)
        is ConfirmCode -> reduce(current, action)
        is ConfirmCodeOnReader -> reduce(current, action)
        is FinalizingBonding -> reduce(current, action)
        is BondSuccess -> reduce(current, action)
        is BondFailed -> reduce(current, action)
        is Invalid -> reduce(current, action)
        is ReaderSettings.State.Info -> reduce(current, action)
        is ReaderSettings.State.ConnectWithUsb -> reduce(current, action)
    }

    /**
     * Only Start moves on from Initial. Stop and Return end the session, and everything else,
     * helper updates included, is ignored.
     */
    private fun reduce(current: Initial, action: Action): State = when (action) {
        is Action.Start -> when {
            // When both device and model are given, loading and scanning are skipped and bonding
            // begins at once with a new bonder. Otherwise the saved readers are loaded first with
            // a new loader, keeping any direct pair request.
            action.device != null && action.model != null -> Bonding(
                action.model,
                action.device,
                isModelAutoSelected = false,
                directlyPairType = null,
                readerBonderFactory(action.model, action.device),
            )

            else -> Loading(
                false,
                readersInfoLoaderFactory(),
                action.directPair,
            )
        }

        is Action.Stop -> Invalid
        is Action.Return -> Invalid
        else -> current
    }

    /**
     * Waits for the readers info loader. Initial, Loading and Forgetting updates keep waiting,
     * Failed ends the session, and BluetoothDisabled wraps this state.
     */
    private fun reduce(current: Loading, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Invalid

        is Action.ReadersInfoLoaderStateChanged -> when (val state = action.state) {
            is ReadersInfoLoader.State.Initial,
            is ReadersInfoLoader.State.Loading,
            -> current

            is ReadersInfoLoader.State.Empty -> when {
                // An empty list picks the next step in this order: end the session if
                // invalidateIfEmpty is set, else continue a direct pair, else go to model
                // selection.
                current.invalidateIfEmpty -> Invalid

                // Without a known address, the reader must first be found by scanning with a new
                // scanner. With an address, the device is built from the direct pair data and
                // checked against connected readers, with isModelAutoSelected false.
                current.directPair != null -> when (current.directPair.bluetoothAddress) {
                    null -> DirectPairScanning(current.directPair.model, emptyList(), current.directPair, readerScannerFactory(current.directPair.model))
                    else -> CheckingBondStatus(current.directPair.model, current.directPair.toDevice(current.directPair.bluetoothAddress), false, current.directPair.type)
                }

                else -> LoadingModels(readerModelPickerFactory())
            }

            is ReadersInfoLoader.State.Readers -> Readers(state.readers, current.readersInfoLoader, current.directPair)
            is ReadersInfoLoader.State.Forgetting -> current
            is ReadersInfoLoader.State.Failed -> Invalid
            is ReadersInfoLoader.State.BluetoothDisabled -> BluetoothDisabled(current)
        }

        else -> current
    }

    /**
     * Only Stop is handled by the wrapper itself. Every other action goes to the wrapped state's
     * reducer, and its result replaces the wrapper. Even an action the wrapped state ignores
     * therefore returns the bare wrapped state. Because the helper lookups see through the
     * wrapper, that step restarts no helper.
     */
    private fun reduce(current: BluetoothDisabled, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        else -> reduce(current.nextState, action)
    }

    /**
     * Shows the saved readers while the loader keeps reporting. ConnectReader moves to model
     * selection, which stops the loader. ResetDirectPair clears directPair, so a later empty list
     * leads to model selection instead of direct pairing.
     */
    private fun reduce(current: Readers, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Invalid

        is Action.Forget -> {
            // Forgetting is passed to the loader. Its result arrives later as a loader update,
            // handled below, so the state stays as it is for now.
            current.readersInfoLoader.action(ReadersInfoLoader.Action.Forget(action.tag))

            current
        }

        is Action.ConnectReader -> LoadingModels(readerModelPickerFactory())

        is Action.ResetDirectPair -> Readers(current.readers, current.readersInfoLoader, null)

        is Action.ReadersInfoLoaderStateChanged -> when (val state = action.state) {
            is ReadersInfoLoader.State.Initial,
            is ReadersInfoLoader.State.Loading,
            -> current

            is ReadersInfoLoader.State.Empty -> when {
                // When forgetting removes the last reader, the flow continues as it does from
                // Loading. There is no invalidateIfEmpty check here, so an emptied list always
                // moves on to direct pairing or model selection.
                current.directPair != null -> when (current.directPair.bluetoothAddress) {
                    null -> DirectPairScanning(current.directPair.model, emptyList(), current.directPair, readerScannerFactory(current.directPair.model))
                    else -> CheckingBondStatus(current.directPair.model, current.directPair.toDevice(current.directPair.bluetoothAddress), false, current.directPair.type)
                }

                else -> LoadingModels(readerModelPickerFactory())
            }

            is ReadersInfoLoader.State.Readers -> Readers(state.readers, current.readersInfoLoader, current.directPair)
            is ReadersInfoLoader.State.Forgetting -> current
            is ReadersInfoLoader.State.Failed -> Invalid
            is ReadersInfoLoader.State.BluetoothDisabled -> BluetoothDisabled(current)
        }

        else -> current
    }

    /**
     * Waits for the model picker. A SelectModel update shows the choices with the same picker,
     * Done picks the next step from the chosen model, and Failed ends the session.
     */
    private fun reduce(current: LoadingModels, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Invalid

        is Action.ReaderModelPickerStateChanged -> when (val state = action.state) {
            is ReaderModelPicker.State.Initial,
            is ReaderModelPicker.State.Loading,
            -> current

            is ReaderModelPicker.State.SelectModel -> SelectModel(state.availableModels, current.readerModelPicker)
            is ReaderModelPicker.State.Done -> when {
                // selectionSkipped becomes isModelAutoSelected in the next state. For example,
                // DatecsV1 leads to PowerOnReader and DatecsV2 goes straight to Scanning with a
                // new scanner. Neither state holds the picker, so mutate stops it.
                isSetupRequired(state.model) -> PowerOnReader(state.model, state.selectionSkipped)
                else -> Scanning(state.model, emptyList(), state.selectionSkipped, readerScannerFactory(state.model))
            }

            is ReaderModelPicker.State.Failed -> Invalid
        }

        else -> current
    }

    /**
     * Handles picker updates the same way LoadingModels does, plus user actions. The chosen model
     * is handed to the picker, and SwitchToDirectPair restarts from Loading with a new loader and
     * the direct pair data.
     */
    private fun reduce(current: SelectModel, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Invalid

        is Action.SelectModel -> {
            // The state waits for the picker to report Done rather than moving on by itself.
            current.readerModelPicker.action(ReaderModelPicker.Action.Select(action.model))

            current
        }

        is Action.ReaderModelPickerStateChanged -> when (val state = action.state) {
            is ReaderModelPicker.State.Initial,
            is ReaderModelPicker.State.Loading,
            -> current

            is ReaderModelPicker.State.SelectModel -> SelectModel(state.availableModels, current.readerModelPicker)
            is ReaderModelPicker.State.Done -> when {
                isSetupRequired(state.model) -> PowerOnReader(state.model, state.selectionSkipped)
                else -> Scanning(state.model, emptyList(), state.selectionSkipped, readerScannerFactory(state.model))
            }

            is ReaderModelPicker.State.Failed -> Invalid
        }

        is Action.SwitchToDirectPair -> Loading(false, readersInfoLoaderFactory(), action.directPair)

        else -> current
    }

    /**
     * First setup screen for models that need it. Continue advances to StartPairingMode.
     */
    private fun reduce(current: PowerOnReader, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> when (current.isModelAutoSelected) {
            // An auto-selected model had no selection screen to go back to, so returning ends the
            // session. Otherwise model loading starts over with a new picker.
            true -> Invalid
            false -> LoadingModels(readerModelPickerFactory())
        }

        is Action.Continue -> StartPairingMode(current.model, current.isModelAutoSelected)

        else -> current
    }

    /**
     * Second setup screen. Return steps back to PowerOnReader, and Continue starts scanning with a
     * new scanner.
     */
    private fun reduce(current: StartPairingMode, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> PowerOnReader(current.model, current.isModelAutoSelected)

        is Action.Continue -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        else -> current
    }

    /**
     * Scans for the reader of a direct pair that has no known address. Each Scanning update
     * refreshes the device list and keeps the same scanner. A Failed update clears the list and
     * swaps in a new scanner, so mutate stops the old one and starts the new. The DirectPairFailed
     * action drops the scanner entirely.
     */
    private fun reduce(current: DirectPairScanning, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Invalid

        is Action.BondDevice -> {
            // The scanner reports the chosen device as Done, which moves on to CheckingBondStatus
            // with the direct pair's model and type.
            current.readerScanner.action(ReaderScanner.Action.Select(action.address))

            current
        }

        is Action.ReaderScannerStateChanged -> when (val state = action.state) {
            is ReaderScanner.State.Initial,
            is ReaderScanner.State.InitializingScanner,
            is ReaderScanner.State.StoppingScanner,
            -> current

            is ReaderScanner.State.Scanning -> DirectPairScanning(current.model, state.devices, current.directPair, current.readerScanner)

            is ReaderScanner.State.Done -> CheckingBondStatus(current.directPair.model, state.device, false, current.directPair.type)

            is ReaderScanner.State.Failed -> DirectPairScanning(current.model, emptyList(), current.directPair, readerScannerFactory(current.model))

            is ReaderScanner.State.BluetoothDisabled -> BluetoothDisabled(current)
        }

        is Action.DirectPairFailed -> DirectPairFailed(current.directPair)

        else -> current
    }

    /**
     * Both Return and Continue fall back to regular scanning for the same model. They use a new
     * scanner, set isModelAutoSelected false and carry no direct pair data.
     */
    private fun reduce(current: DirectPairFailed, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Scanning(current.directPair.model, emptyList(), false, readerScannerFactory(current.directPair.model))
        is Action.Continue -> Scanning(current.directPair.model, emptyList(), false, readerScannerFactory(current.directPair.model))

        else -> current
    }

    /**
     * Regular scanning. Device list updates keep the scanner, a Failed update swaps in a new one,
     * and Done checks the selected device with no direct pair type.
     */
    private fun reduce(current: ReaderSettings.State.Scanning, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> when {
            // Return walks back the way in. Models needing setup go to StartPairingMode,
            // auto-selected models end the session, and all others go to a fresh readers list.
            isSetupRequired(current.model) -> StartPairingMode(current.model, current.isModelAutoSelected)
            current.isModelAutoSelected -> Invalid
            else -> Loading(
                false,
                readersInfoLoaderFactory(),
            )
        }

        is Action.BondDevice -> {
            // Selecting a device only instructs the scanner. The state changes when the scanner
            // reports Done.
            current.readerScanner.action(ReaderScanner.Action.Select(action.address))

            current
        }

        is Action.ReaderScannerStateChanged -> when (val state = action.state) {
            is ReaderScanner.State.Initial,
            is ReaderScanner.State.InitializingScanner,
            is ReaderScanner.State.StoppingScanner,
            -> current

            is ReaderScanner.State.Scanning -> Scanning(current.model, state.devices, current.isModelAutoSelected, current.readerScanner)

            is ReaderScanner.State.Done -> CheckingBondStatus(current.model, state.device, current.isModelAutoSelected, null)

            is ReaderScanner.State.Failed -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

            is ReaderScanner.State.BluetoothDisabled -> BluetoothDisabled(current)
        }

        is Action.Info -> when {
            // An auto-selected model shows Info for itself. Otherwise a SelectModel state with an
            // empty list and a new picker is entered, and the picker's own updates fill in the
            // models.
            current.isModelAutoSelected -> Info(current.model, current.isModelAutoSelected)
            else -> SelectModel(emptyList(), readerModelPickerFactory())
        }

        is Action.ConnectWithUsb -> ConnectWithUsb(current.model, current.isModelAutoSelected)

        is Action.SwitchToDirectPair -> Loading(false, readersInfoLoaderFactory(), action.directPair)

        else -> current
    }

    /**
     * Return goes back to scanning with a new scanner. Manager states other than HasReaders and
     * Empty end the session.
     */
    private fun reduce(current: CheckingBondStatus, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.ReadersManagerStateChanged -> when (val state = action.state) {
            is ReadersManager.State.HasReaders -> when (val reader = state.readers.firstOrNull { it.tag == current.device.address }) {
                // A reader whose tag equals the device address counts as already bonded. For
                // example, a device address A with readers tagged B and A gives BondSuccess with
                // reader A's tag and info. If only B is present, the result is Bonding with a new
                // bonder.
                null -> Bonding(current.model, current.device, current.isModelAutoSelected, current.directlyPairType, readerBonderFactory(current.model, current.device))
                else -> BondSuccess(reader.tag, reader.info, current.directlyPairType)
            }

            is ReadersManager.State.Empty -> Bonding(current.model, current.device, current.isModelAutoSelected, current.directlyPairType, readerBonderFactory(current.model, current.device))

            else -> Invalid
        }

        else -> current
    }

    /**
     * Every bonding state handles Return the same way: back to scanning with a new scanner, which
     * also makes mutate stop the bonder. Bonder updates go through onBondingOngoing.
     */
    private fun reduce(current: Bonding, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.ReaderBonderStateChanged -> onBondingOngoing(
            current, current.model, current.device, current.readerBonder, current.isModelAutoSelected, current.directlyPairType, action.state,
        )

        else -> current
    }

    /**
     * Continue tells the bonder to go on. The state changes only when the bonder reports its next
     * state.
     */
    private fun reduce(current: AdvertisingStopNeeded, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.Continue -> {
            current.readerBonder.action(ReaderBonder.Action.ContinueBonding)

            current
        }

        is Action.ReaderBonderStateChanged -> onBondingOngoing(
            current, current.model, current.device, current.readerBonder, current.isModelAutoSelected, current.directlyPairType, action.state,
        )

        else -> current
    }

    /**
     * Confirming the shown code is forwarded to the bonder. The next state comes from the bonder's
     * following update.
     */
    private fun reduce(current: ConfirmCode, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.ConfirmCode -> {
            current.readerBonder.action(ReaderBonder.Action.ConfirmCode)

            current
        }

        is Action.ReaderBonderStateChanged -> onBondingOngoing(
            current, current.model, current.device, current.readerBonder, current.isModelAutoSelected, current.directlyPairType, action.state,
        )

        else -> current
    }

    /**
     * There is no user confirm action here. Only bonder updates, Return and Stop move this state
     * on.
     */
    private fun reduce(current: ConfirmCodeOnReader, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.ReaderBonderStateChanged -> onBondingOngoing(
            current, current.model, current.device, current.readerBonder, current.isModelAutoSelected, current.directlyPairType, action.state,
        )

        else -> current
    }

    /**
     * Only bonder updates move this state on, normally to BondSuccess or BondFailed.
     */
    private fun reduce(current: FinalizingBonding, action: Action): State = when (action) {
        is Action.Stop -> Invalid

        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        is Action.ReaderBonderStateChanged -> onBondingOngoing(
            current, current.model, current.device, current.readerBonder, current.isModelAutoSelected, current.directlyPairType, action.state,
        )

        else -> current
    }

    /**
     * Return and Continue both read the saved readers again with a new loader.
     */
    private fun reduce(current: BondSuccess, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Loading(false, readersInfoLoaderFactory())
        is Action.Continue -> Loading(false, readersInfoLoaderFactory())

        else -> current
    }

    /**
     * Either action retries scanning for the same model with a new scanner. The bonder was already
     * dropped when BondFailed was entered.
     */
    private fun reduce(current: BondFailed, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))
        is Action.Continue -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        else -> current
    }

    /**
     * Leaving Info returns to scanning with a new scanner, keeping the model and the
     * auto-selection flag.
     */
    private fun reduce(current: ReaderSettings.State.Info, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))
        is Action.Continue -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))

        else -> current
    }

    /**
     * Same as Info, plus SwitchToDirectPair, which restarts from Loading with a new loader.
     */
    private fun reduce(current: ReaderSettings.State.ConnectWithUsb, action: Action): State = when (action) {
        is Action.Stop -> Invalid
        is Action.Return -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))
        is Action.Continue -> Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))
        is Action.SwitchToDirectPair -> Loading(false, readersInfoLoaderFactory(), action.directPair)

        else -> current
    }

    /**
     * Invalid is terminal: every action, Stop included, returns it unchanged. It holds no helpers,
     * so entering it makes mutate stop every helper and stop observing the manager.
     */
    private fun reduce(current: Invalid, action: Action): State = current
}
