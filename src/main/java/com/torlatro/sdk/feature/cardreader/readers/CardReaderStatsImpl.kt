/*
 * Holds one immutable snapshot of card presence, battery and update status behind the
 * CardReaderStats interface.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * The create and copy helpers build a new instance for each change instead of mutating one.
 */
internal class CardReaderStatsImpl(
    override val cardPresenceState: CardPresenceState,
    override val batteryState: ReaderBatteryState,
    override val updateStatus: ReaderUpdateStatus
) : CardReaderStats
