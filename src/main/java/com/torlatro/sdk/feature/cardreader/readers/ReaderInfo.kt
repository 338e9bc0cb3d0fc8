/*
 * Helpers that build and change CardReaderStats snapshots. Each one returns a new
 * CardReaderStatsImpl and leaves the receiver unchanged. Battery changes can also be made through
 * a charging flag and a level, so either one can change alone.
 */
package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * Replaces any of the three parts by name and keeps the rest.
 */
internal fun CardReaderStats.copy(
    cardPresenceState: CardPresenceState = this.cardPresenceState,
    updateStatus: ReaderUpdateStatus = this.updateStatus,
    batteryState: ReaderBatteryState = this.batteryState
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState = cardPresenceState,
    batteryState = batteryState,
    updateStatus = updateStatus
)

/**
 * With no arguments, this gives unknown card presence, unknown battery and an up-to-date update
 * status.
 */
internal fun CardReaderStats.Companion.create(
    cardPresenceState: CardPresenceState = CardPresenceState.Unknown,
    batteryState: ReaderBatteryState = ReaderBatteryState.Unknown,
    updateStatus: ReaderUpdateStatus = ReaderUpdateStatus.UpToDate
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState = cardPresenceState,
    batteryState = batteryState,
    updateStatus = updateStatus
)

/**
 * Unknown has no level, so it maps to -1.
 */
private fun ReaderBatteryState.toCurrentLevel(): Int = when (this) {
    is ReaderBatteryState.NotCharging -> level
    is ReaderBatteryState.Charging -> level
    is ReaderBatteryState.Unknown -> -1
}

/**
 * Rebuilds the battery from a flag and a level. For example, Charging at 40 with isCharging =
 * false becomes ReaderBatteryState.create(false, 40), and Unknown becomes create(false, -1) unless
 * a level is passed.
 */
internal fun CardReaderStats.copy(
    isCharging: Boolean = batteryState is ReaderBatteryState.Charging,
    batteryLevel: Int = batteryState.toCurrentLevel()
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState = cardPresenceState,
    batteryState = ReaderBatteryState.create(isCharging, batteryLevel),
    updateStatus = updateStatus
)
