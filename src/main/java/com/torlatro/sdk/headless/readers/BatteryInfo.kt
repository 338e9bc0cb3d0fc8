package com.torlatro.sdk.headless.readers

/**
 * Battery of a reader, in percent of a full charge.
 */
data class BatteryInfo(val chargePercent: Int, val isCharging: Boolean)
