/*
 * Start creates the wizard, registers observer on eventsLoop and then starts it, and Stop undoes
 * all three. Every wizard state is stored in wizard, and show() builds the screen from it together
 * with selectedTag. show() gives ReaderSelected while the current reader list has the selected
 * tag, else the wizard's own screen, else the last screen. Return, SelectReader and ForgetReader
 * change the selection and post show(), while the other step intents are turned into wizard
 * actions by toAction.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings

/**
 * The reader settings screens' model: runs a [ReaderSettings] wizard from [pairingManager] and
 * shows its states as screen states, delivered on [eventsLoop]. Picking a reader from the list is
 * kept here, since the wizard has no step for it.
 */
internal class ReadersSettingsViewModel(
    private val pairingManager: PairingManager,
    private val eventsLoop: EventsLoop = EventsLoop.main,
) : ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {

    /**
     * Set from Start until Stop, and action does nothing while it is null.
     */
    private var settings: ReaderSettings? = null
    /**
     * The latest wizard state, kept so show() can run again after a selection change without a new
     * wizard state.
     */
    private var wizard: ReaderSettings.State = ReaderSettings.State.Initial
    /**
     * The tag of the reader whose detail screen is open. show() clears it once the current reader
     * list no longer contains that tag.
     */
    private var selectedTag: String? = null

    /**
     * The screen opens as a loading reader list before the wizard reports anything.
     */
    private val mutableState = MutableState.create<State>(State.Readers(emptyList(), isLoading = true))
    override val state: com.torlatro.sdk.commons.state.State<State> = mutableState

    /**
     * Runs on eventsLoop, because Start registers it with that loop.
     */
    private val observer = StateObserver<ReaderSettings.State> {
        wizard = it
        show()
    }

    override fun intent(intent: ViewIntent) {
        when (intent) {
            is ViewIntent.Start -> if (settings == null) {
                // The observer is added before the Start action, so the wizard's first states are
                // received.
                settings = pairingManager.createReaderSettings().also {
                    it.state.addObserver(observer, eventsLoop)
                    it.action(ReaderSettings.Action.Start(directPair = intent.directPair))
                }
            }
            is ViewIntent.Stop -> settings?.let {
                // Stop is sent while the observer is still attached, and the observer is removed
                // right after.
                it.action(ReaderSettings.Action.Stop)
                it.state.removeObserver(observer)
                settings = null
            }
            is ViewIntent.Return -> if (selectedTag != null) select(null) else action(ReaderSettings.Action.Return)
            is ViewIntent.SelectReader -> select(intent.tag)
            is ViewIntent.ForgetReader -> {
                selectedTag = null
                action(ReaderSettings.Action.Forget(intent.tag))
                // selectedTag is cleared at once, and the posted show() runs on eventsLoop like
                // observer updates, turning the detail screen back into the list even if the
                // wizard reports no new state.
                eventsLoop.post { show() }
            }
            else -> action(intent.toAction())
        }
    }

    private fun action(action: ReaderSettings.Action) {
        settings?.action(action)
    }

    /**
     * Return uses select(null) to close the detail screen before it reaches the wizard, so one
     * Return leaves the detail screen and the next goes back in the wizard.
     */
    private fun select(tag: String?) {
        selectedTag = tag
        eventsLoop.post { show() }
    }

    /**
     * Covers the nine step intents. The else branch matches only Start, Stop, Return, SelectReader
     * and ForgetReader, which intent() handles before calling this.
     */
    private fun ViewIntent.toAction(): ReaderSettings.Action = when (this) {
        is ViewIntent.SwitchToDirectPair -> ReaderSettings.Action.SwitchToDirectPair(directPair)
        is ViewIntent.Continue -> ReaderSettings.Action.Continue
        is ViewIntent.ConfirmCode -> ReaderSettings.Action.ConfirmCode
        is ViewIntent.SelectModel -> ReaderSettings.Action.SelectModel(model)
        is ViewIntent.BondDevice -> ReaderSettings.Action.BondDevice(address)
        is ViewIntent.DirectPairFailed -> ReaderSettings.Action.DirectPairFailed
        is ViewIntent.ConnectReader -> ReaderSettings.Action.ConnectReader
        is ViewIntent.Info -> ReaderSettings.Action.Info
        is ViewIntent.ConnectWithUsb -> ReaderSettings.Action.ConnectWithUsb
        else -> throw IllegalArgumentException("$this")
    }

    /**
     * Example: with selectedTag "A" and wizard Readers([A, B]), ReaderSelected(A) is shown. When
     * the wizard moves to Scanning, readers is null, so the tag is cleared and Scanning is shown.
     * A state that maps to null, such as Initial, keeps the current screen.
     */
    private fun show() {
        val readers = (wizard as? ReaderSettings.State.Readers)?.readers
        val selected = readers?.firstOrNull { it.tag == selectedTag }
        if (selected == null) selectedTag = null
        mutableState.update { selected?.let { State.ReaderSelected(it) } ?: wizard.toViewState() ?: it }
    }

    /** Null for a wizard step that has no screen of its own: the last screen stays. */
    private fun ReaderSettings.State.toViewState(): State? = when (this) {
        is ReaderSettings.State.Initial -> null
        is ReaderSettings.State.Invalid -> State.Invalid
        is ReaderSettings.State.BluetoothDisabled -> State.BluetoothDisabled
        is ReaderSettings.State.Loading -> State.Readers(emptyList(), isLoading = true)
        is ReaderSettings.State.Readers -> State.Readers(readers, isLoading = false)
        is ReaderSettings.State.LoadingModels -> State.SelectModel(emptyList())
        is ReaderSettings.State.SelectModel -> State.SelectModel(availableModels)
        is ReaderSettings.State.PowerOnReader -> State.ShowPowerOnInstructions(model)
        is ReaderSettings.State.StartPairingMode -> State.ShowPairingModeInstructions(model)
        is ReaderSettings.State.Info -> State.Info(model)
        is ReaderSettings.State.ConnectWithUsb -> State.ConnectWithUsb(model)
        is ReaderSettings.State.Scanning -> State.Scanning(model, devices)
        is ReaderSettings.State.DirectPairScanning -> State.DirectPairScanning(devices, directPair, model)
        is ReaderSettings.State.DirectPairFailed -> State.DirectPairFailed(directPair)
        is ReaderSettings.State.CheckingBondStatus -> State.Bonding(device, model)
        is ReaderSettings.State.Bonding -> State.Bonding(device, model)
        is ReaderSettings.State.AdvertisingStopNeeded -> State.AdvertisingStopNeeded(device, model)
        is ReaderSettings.State.ConfirmCode -> State.ConfirmCode(code.toCode(), device, model)
        is ReaderSettings.State.ConfirmCodeOnReader -> State.ConfirmCodeOnReader(code.toCode(), device, model)
        is ReaderSettings.State.FinalizingBonding -> State.FinalizingBonding(device, model)
        is ReaderSettings.State.BondSuccess -> State.BondSuccess(info)
        is ReaderSettings.State.BondFailed -> State.BondFailed(device, error, model)
    }

    /** The six digits of a pairing code, as both the phone and the reader show it. */
    private fun Int.toCode() = "%06d".format(this)

    /**
     * An abstract class rather than a sealed one, and each toString gives the class name.
     */
    abstract class State {
        override fun toString(): String = javaClass.simpleName

        // isLoading is true while the wizard is Loading, with an empty list.
        class Readers(val readers: List<CardReaderState>, val isLoading: Boolean) : State()
        class ReaderSelected(val reader: CardReaderState) : State()
        class SelectModel(val availableModels: List<AvailableModel>) : State()
        class ShowPowerOnInstructions(val model: ReaderModel) : State()
        class ShowPairingModeInstructions(val model: ReaderModel) : State()
        class Scanning(val model: ReaderModel, val devices: List<Device>) : State()
        class DirectPairScanning(val devices: List<Device>, val directPair: DirectPairData, val model: ReaderModel) : State()
        class DirectPairFailed(val directPair: DirectPairData) : State()
        class Bonding(val device: Device, val model: ReaderModel) : State()
        class AdvertisingStopNeeded(val device: Device, val model: ReaderModel) : State()
        // The code is zero-padded to six digits, so 4711 is shown as "004711".
        class ConfirmCode(val code: String, val device: Device, val model: ReaderModel) : State()
        class ConfirmCodeOnReader(val code: String, val device: Device, val model: ReaderModel) : State()
        class FinalizingBonding(val device: Device, val model: ReaderModel) : State()
        class BondSuccess(val info: CardReaderInfo) : State()
        class BondFailed(val device: Device, val error: ReaderBonder.Error, val model: ReaderModel) : State()
        class Info(val model: ReaderModel) : State()
        class ConnectWithUsb(val model: ReaderModel) : State()
        object BluetoothDisabled : State()
        object Invalid : State()
    }

    sealed class ViewIntent {
        override fun toString(): String = javaClass.simpleName

        /**
         * A null directPair is passed to the wizard's Start as it is.
         */
        class Start(val directPair: DirectPairData?) : ViewIntent()
        class SwitchToDirectPair(val directPair: DirectPairData) : ViewIntent()
        object Stop : ViewIntent()
        object Return : ViewIntent()
        object Continue : ViewIntent()
        object ConfirmCode : ViewIntent()
        object DirectPairFailed : ViewIntent()
        object ConnectReader : ViewIntent()
        object Info : ViewIntent()
        object ConnectWithUsb : ViewIntent()
        class SelectModel(val model: ReaderModel) : ViewIntent()
        class BondDevice(val address: String) : ViewIntent()
        class ForgetReader(val tag: String) : ViewIntent()
        class SelectReader(val tag: String) : ViewIntent()
    }
}
