/*
 * Snapshot of a reader's status: whether a card is present, its battery and its update status.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

interface CardReaderStats {
    val cardPresenceState: CardPresenceState
    val batteryState: ReaderBatteryState
    val updateStatus: ReaderUpdateStatus

    /**
     * An empty companion lets other code add factory extensions on CardReaderStats.
     */
    companion object
}

enum class CardPresenceState {
    Unknown,
    NotPresented,
    CardInserted,
    CardSwiped,
    CtlsCardRead;

    /**
     * Unknown and NotPresented both count as no card.
     */
    val isCardPresented: Boolean
        get() = this == CardInserted || this == CardSwiped || this == CtlsCardRead
}
