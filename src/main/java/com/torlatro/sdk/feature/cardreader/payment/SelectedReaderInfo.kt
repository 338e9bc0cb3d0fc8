/*
 * Public snapshot of the selected reader: identity, capabilities, software, saf tag and a
 * simplified battery status. The internal constructors build it from CardReaderInfo plus either
 * full stats or just a battery state. The raw battery state is reduced to Charging, LowLevel or
 * NotCharging.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/**
 * Battery level at or below which a reader that is not charging is reported as LowLevel.
 */
private const val LOW_BATTERY_LEVEL_BORDER = 30

class SelectedReaderInfo(
    val tag: String,
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val batteryStatus: BatteryStatus,
    val safTag: Int,
) {
    /**
     * Uses only the battery state from the stats and delegates to the constructor below.
     */
    internal constructor(tag: String, info: CardReaderInfo, stats: CardReaderStats): this(
        tag = tag,
        info = info,
        batteryState = stats.batteryState,
    )

    internal constructor(tag: String, info: CardReaderInfo, batteryState: ReaderBatteryState): this(
        tag = tag,
        model = info.model,
        name = info.name,
        color = info.color,
        serial = info.serial,
        capabilities = info.capabilities,
        software = info.software,
        batteryStatus = when (batteryState) {
            is ReaderBatteryState.Charging -> BatteryStatus.Charging
            is ReaderBatteryState.NotCharging -> when {
                // Example: a level of 30 while not charging gives LowLevel, and 31 gives
                // NotCharging. Charging wins regardless of level, and any other battery state
                // reports NotCharging.
                batteryState.level <= LOW_BATTERY_LEVEL_BORDER -> BatteryStatus.LowLevel
                else -> BatteryStatus.NotCharging
            }
            else -> BatteryStatus.NotCharging
        },
        safTag = info.safTag,
    )
}
