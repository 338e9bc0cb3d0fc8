/*
 * Picks a card reader model with a state machine. Public actions are posted onto the events loop
 * and reduced into a new State, and each transition goes through mutate, which attaches or
 * detaches side effects by comparing the old and new state. While Loading or SelectModel, it
 * observes the user config and turns the supported reader set into available models. Entering
 * SelectModel starts the scanners that match those models, and leaving it stops them. Scanner
 * detections fill in the device list of each model until the caller selects one, stops, or an
 * error ends the flow. Done and Failed are terminal.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.core.user.userconfig.supportedReaders
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.Error
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.State

internal class ReaderModelPickerImpl(
    private val supportedModelsProvider: Set<String>.() -> List<ReaderModel>,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val eventsLoop: EventsLoop,
    private val scanners: List<ReaderModelPickerScanner>,
    initialState: State = State.Initial
) : ReaderModelPicker {

    /**
     * Thrown when an action reaches a state that has no transition for it, for example Select
     * while Initial or Loading.
     */
    class IllegalTransitionException(state: State, action: Action) :
        AssertionError("Invalid action $action in state $state")

    /**
     * Runs only while listenToUserConfig holds. A null config ends in NotAuthenticated and an
     * empty model list ends in NoAvailableModel.
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(state: UserConfig?) {
            if (state != null) {
                val supported = state.supportedReaders()
                val models = supportedModelsProvider(supported)
                if (models.isNotEmpty()) actionInternal(Action.Internal.AvailableModels(models))
                else actionInternal(Action.Internal.NoAvailableModels)
            } else {
                actionInternal(Action.Internal.NoUserConfig)
            }
        }
    }

    private val scannerObserver = object : StateObserver<ReaderModelPickerScanner.State> {
        override fun onNext(state: ReaderModelPickerScanner.State) {
            when (state) {
                is ReaderModelPickerScanner.State.Scanning ->
                    actionInternal(Action.Internal.Detected(state.model, state.detected))
                is ReaderModelPickerScanner.State.Initial -> Unit
            }
        }
    }

    /**
     * Caller actions are posted to the same events loop that the observers are registered on, so
     * reductions run there rather than on the caller's thread.
     */
    override fun action(action: Action) = eventsLoop.post { actionInternal(action) }

    /**
     * mutate is the transition callback and receives the previous and new state for each update.
     */
    override val state = MutableState.create(initialState, ::mutate)

    /**
     * Observer callbacks call this directly because they already run on the events loop.
     */
    private fun actionInternal(action: Action) =
        state.update { reduce(it, action).also { then -> Log.ReaderModelPicker.d("State: $it -> $then. Action: $action") } }

    private fun mutate(old: State, state: State) {
        // Edge checks register the observer once, on entering Loading. Moving from Loading to
        // SelectModel keeps the same registration, because both states listen.
        if (!old.listenToUserConfig && state.listenToUserConfig)
            userConfig.addObserver(userConfigObserver, eventsLoop)

        if (old.listenToUserConfig && !state.listenToUserConfig)
            userConfig.removeObserver(userConfigObserver)

        when {
            // Only scanners whose readerModel is among the offered models are observed and
            // started. For example, with three scanners and two offered models, two scanners
            // start.
            old !is State.SelectModel && state is State.SelectModel -> {
                scanners.filter {
                    state.availableModels.any { m -> m.readerModel == it.readerModel }
                }.forEach {
                    it.state.addObserver(scannerObserver, eventsLoop)
                    it.start()
                }
            }
            // The set of scanners to stop is chosen by the models of the state being left.
            old is State.SelectModel && state !is State.SelectModel -> {
                scanners.filter {
                    old.availableModels.any { m -> m.readerModel == it.readerModel }
                }.forEach {
                    it.state.removeObserver(scannerObserver)
                    it.stop()
                }
            }
            // Scanners whose model is no longer offered are stopped, and those of a model offered
            // again or newly are started, while selection goes on.
            old is State.SelectModel && state is State.SelectModel -> scanners.forEach {
                val wasOffered = old.availableModels.any { m -> m.readerModel == it.readerModel }
                val isOffered = state.availableModels.any { m -> m.readerModel == it.readerModel }
                if (wasOffered && !isOffered) {
                    it.state.removeObserver(scannerObserver)
                    it.stop()
                } else if (!wasOffered && isOffered) {
                    it.state.addObserver(scannerObserver, eventsLoop)
                    it.start()
                }
            }
        }
    }

    private fun List<ReaderModel>.toAvailableModels() =
        map { AvailableModel(it, emptyList()) }

    private val State.listenToUserConfig
        get() = when (this) {
            is State.Initial -> false
            is State.Loading -> true
            is State.SelectModel -> true
            is State.Done -> false
            is State.Failed -> false
        }

    /**
     * Dispatches on the concrete state so that the matching overload handles the action.
     */
    private fun reduce(current: State, action: Action): State =
        when (current) {
            is State.Initial -> reduce(current, action)
            is State.Loading -> reduce(current, action)
            is State.SelectModel -> reduce(current, action)
            is State.Done -> reduce(current, action)
            is State.Failed -> reduce(current, action)
        }

    private fun reduce(current: State.Initial, action: Action): State =
        when (action) {
            is Action.Start -> State.Loading
            is Action.Stop -> State.Failed(Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }

    private fun reduce(current: State.Loading, action: Action): State =
        when (action) {
            is Action.Stop -> State.Failed(Error.Cancelled)
            is Action.Internal.NoUserConfig -> State.Failed(Error.NotAuthenticated)
            is Action.Internal.NoAvailableModels -> State.Failed(Error.NoAvailableModel)
            is Action.Internal.AvailableModels ->  if (action.availableModels.size == 1)
                // With exactly one available model, selection is skipped. This is the only path
                // that builds Done with true.
                State.Done(action.availableModels.first(), true)
            else
                State.SelectModel(action.availableModels.toAvailableModels())
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Stop, config loss and a missing model end selection. Refresh and Detected stay in
     * SelectModel with updated models.
     */
    private fun reduce(current: State.SelectModel, action: Action): State =
        when (action) {
            is Action.Stop -> State.Failed(Error.Cancelled)
            is Action.Select -> State.Done(action.model, false)
            is Action.Internal.AvailableModels -> State.SelectModel(
                availableModels = current.availableModels.toAvailableModels(action.availableModels)
            )
            is Action.Internal.NoUserConfig -> State.Failed(Error.NotAuthenticated)
            is Action.Internal.NoAvailableModels -> State.Failed(Error.NoAvailableModel)
            is Action.Internal.Detected -> State.SelectModel(
                availableModels = current.availableModels.toAvailableModels(action.readerModel, action.detected)
            )
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Keeps the detected devices of models still offered. For example, old [A with d1, B] and new
     * models [B, C] give [B with no devices, C with no devices], and A is dropped.
     */
    private fun List<AvailableModel>.toAvailableModels(models: List<ReaderModel>) =
        models.map { model ->
            val detected = firstOrNull { it.readerModel == model }?.detected ?: listOf()
            AvailableModel(model, detected)
        }

    /**
     * Replaces the device list of the matching model only. A detection for a model not in the list
     * leaves the list unchanged.
     */
    private fun List<AvailableModel>.toAvailableModels(readerModel: ReaderModel, devices: List<Device>) =
        map {
            if (readerModel == it.readerModel) AvailableModel(readerModel, devices) else it
        }

    /**
     * Terminal: every action, including Stop, leaves Done as it is.
     */
    private fun reduce(current: State.Done, action: Action): State = current

    /**
     * Terminal like Done, so a later Stop or config change is ignored.
     */
    private fun reduce(current: State.Failed, action: Action): State = current
}
