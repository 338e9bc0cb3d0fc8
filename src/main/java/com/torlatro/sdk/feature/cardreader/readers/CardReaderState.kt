/*
 * Models the three states a card reader can be in. Each state carries the reader's tag, its info
 * and whether a transaction is active. Only Connected holds the live Reader along with battery,
 * update and configuration status, so code that needs the device must match on that case. These
 * are plain classes, so equality is by identity, and toString prints only the state name.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderDisconnectionReason
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate

internal sealed class CardReaderState {
    abstract val tag: String
    abstract val info: CardReaderInfo
    abstract val hasActiveTransaction: Boolean

    /**
     * The defaults describe a newly known reader: enabled, with no active transaction, and
     * disconnected for the initial reason.
     */
    class Disconnected(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean = false,
        internal val disabled: Boolean = false,
        val reason: ReaderDisconnectionReason = ReaderDisconnectionReason.Initial

    ) : CardReaderState() {
        override fun toString() = "Disconnected"
    }

    class Sleeping(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean = false
    ) : CardReaderState() {
        override fun toString() = "Sleeping"
    }

    /**
     * inTransaction is a separate flag from hasActiveTransaction, and this class does not derive
     * either one from the other.
     */
    class Connected(
        override val tag: String,
        override val info: CardReaderInfo,
        override val hasActiveTransaction: Boolean,
        val batteryState: ReaderBatteryState,
        val updateState: ReaderSoftwareUpdateState,
        val softwareUpdate: ReaderSoftwareUpdate = ReaderSoftwareUpdate.Unknown,
        internal val inTransaction: Boolean = false,
        val configurationState: ReaderConfigurationState = ReaderConfigurationState.Idle,
        val reader: Reader
    ) : CardReaderState() {
        /**
         * Shorthand for a new connection that fills in the same values as the primary
         * constructor's defaults. This lets callers pass reader positionally, right after
         * updateState.
         */
        constructor(
            tag: String,
            info: CardReaderInfo,
            hasActiveTransaction: Boolean,
            batteryState: ReaderBatteryState,
            updateState: ReaderSoftwareUpdateState,
            reader: Reader
        ) : this(
            tag,
            info,
            hasActiveTransaction,
            batteryState,
            updateState,
            ReaderSoftwareUpdate.Unknown,
            false,
            ReaderConfigurationState.Idle,
            reader
        )

        override fun toString() = "Connected"
    }
}
