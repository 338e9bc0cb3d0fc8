/*
 * Lists why a reader is disconnected; only LostConnection carries data, the transport type that
 * dropped.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType

sealed interface ReaderDisconnectionReason {
    object Initial : ReaderDisconnectionReason
    object UnexpectedReaderState : ReaderDisconnectionReason
    data class LostConnection(val type: TransportType) : ReaderDisconnectionReason
    object Restarting : ReaderDisconnectionReason
}
