/*
 * Keeps a two-state machine that turns Publish and Unpublish actions into enqueueing or cancelling
 * the worker. action runs reduce inside the state update, and mutate, passed as the change
 * callback, receives the old and new state. It acts only on real transitions, so repeating the
 * same action causes no extra WorkManager calls.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState

internal class UpdateNotificationWorkerLinkerImpl(
    private val workManagerWrapper: WorkManagerWrapper,
) : UpdateNotificationWorkerLinker {

    sealed class State {
        object Disconnected : State()
        object Connected : State()
    }

    /**
     * Starts Disconnected, so the first Publish enqueues work, and an Unpublish before any Publish
     * does nothing.
     */
    private val state: MutableState<State> = MutableState.create(State.Disconnected, ::mutate)

    override fun action(action: UpdateNotificationWorkerLinker.Action) {
        state.update { reduce(it, action) }
    }

    internal fun mutate(old: State, new: State) {
        // Example: Disconnected to Connected enqueues once, Connected to Connected calls nothing,
        // and Connected to Disconnected cancels.
        if (old !is State.Connected && new is State.Connected) workManagerWrapper.enqueueWork()
        if (old !is State.Disconnected && new is State.Disconnected) workManagerWrapper.cancelWork()
    }

    /**
     * Dispatches on the concrete state so that each overload below handles only its own cases; the
     * when is exhaustive over the sealed class.
     */
    internal fun reduce(current: State, action: UpdateNotificationWorkerLinker.Action): State = when (current) {
        is State.Connected -> reduce(current, action)
        is State.Disconnected -> reduce(current, action)
    }

    private fun reduce(current: State.Connected, action: UpdateNotificationWorkerLinker.Action): State = when (action) {
        is UpdateNotificationWorkerLinker.Action.Publish -> current
        is UpdateNotificationWorkerLinker.Action.Unpublish -> State.Disconnected

    }

    private fun reduce(current: State.Disconnected, action: UpdateNotificationWorkerLinker.Action): State = when (action) {
        is UpdateNotificationWorkerLinker.Action.Publish -> State.Connected
        is UpdateNotificationWorkerLinker.Action.Unpublish -> current

    }
}
