package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration

/**
 * Generic categories of a reader's state. Each vendor state implements one of them, so shared
 * code reacts by category without knowing the vendor's own states.
 */
interface ReaderState {
    interface Initial : ReaderState
    interface Invalid : ReaderState
    interface Unknown : ReaderState
    interface Connecting : ReaderState
    interface FallingInSleep : ReaderState
    interface Sleeping : ReaderState
    interface WakingUp : ReaderState

    interface Disconnecting : ReaderState {
        val reason: ReaderDisconnectionReason
    }

    interface Disconnected : ReaderState {
        val reason: ReaderDisconnectionReason
    }

    interface NotConfigured : ReaderState {
        val info: CardReaderInfo
    }

    interface Configuring : ReaderState {
        val info: CardReaderInfo
    }

    /**
     * What a configured reader carries, in Configured and every later category. The categories
     * stay apart: code that tells them apart checks Configured before the others.
     */
    interface WithConfiguration : ReaderState {
        val info: CardReaderInfo
        val stats: CardReaderStats
        val configuration: ReaderConfiguration
    }

    interface Configured : WithConfiguration
    interface Ready : WithConfiguration
    interface WaitingForAmount : WithConfiguration
    interface InTransaction : WithConfiguration
    interface Updating : WithConfiguration
}
