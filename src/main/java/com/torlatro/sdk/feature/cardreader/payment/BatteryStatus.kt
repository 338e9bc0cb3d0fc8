package com.torlatro.sdk.feature.cardreader.payment

/**
 * Represents current [CardReader] battery state
 */
public enum class BatteryStatus {
    /**
     * [CardReader] battery is currently charging.
     */
    Charging,

    /**
     * [CardReader] battery is currently not charging.
     */
    NotCharging,

    /**
     * [CardReader] battery has low level battery.
     */
    LowLevel,
}
