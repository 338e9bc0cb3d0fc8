package com.torlatro.sdk.headless.readers

/**
 * Why a paired reader is not connected.
 */
sealed class ReaderDisconnectionReason {
    /**
     * It has not been connected since the SDK started.
     */
    object Initial : ReaderDisconnectionReason()

    data class LostConnection(val connectionType: ConnectionType) : ReaderDisconnectionReason()

    object Restarting : ReaderDisconnectionReason()

    object UnexpectedReaderState : ReaderDisconnectionReason()
}
