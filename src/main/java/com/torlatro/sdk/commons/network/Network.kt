package com.torlatro.sdk.commons.network

/**
 * The device's internet connectivity.
 */
interface Network {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Unknown : State()
        object Disconnected : State()
        object Connected : State()
    }
}
