package com.torlatro.sdk.headless.readers

/**
 * Where the connection of a paired reader stands; only a configured reader takes payments.
 */
sealed class ReaderConnectionState {

    sealed class Connected : ReaderConnectionState() {
        object Idle : Connected()
        object Configuring : Connected()
        object Configured : Connected()
        data class ConfigurationFailed(val error: String) : Connected()
    }

    object Sleeping : ReaderConnectionState()

    data class Disconnected(val reason: ReaderDisconnectionReason) : ReaderConnectionState()
}
