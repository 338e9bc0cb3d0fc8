/*
 * Models reader battery as charging or not with a percentage level, or Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

sealed class ReaderBatteryState {
    class NotCharging(val level: Int) : ReaderBatteryState()

    class Charging(val level: Int) : ReaderBatteryState()

    object Unknown : ReaderBatteryState()

    companion object {
        /**
         * Any level outside 0..100, e.g. -1 or 255, yields Unknown whatever isCharging says.
         */
        fun create(isCharging: Boolean, level: Int): ReaderBatteryState {
            return when {
                level in 0..100 && isCharging -> Charging(level)
                level in 0..100 && !isCharging -> NotCharging(level)
                else -> Unknown
            }
        }
    }
}
