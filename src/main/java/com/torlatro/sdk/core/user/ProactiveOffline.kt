/*
 * Holds nullable offline payment limits decoded from JSON.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName binds each property to a snake_case key, sometimes with the words reordered.
 */
@Serializable
data class ProactiveOffline(
    @SerialName("lookback_window_seconds") val lookbackWindowSeconds: Long?,
    @SerialName("max_consecutive_offline_payments") val maxConsecutiveOfflinePayments: Long?,
    @SerialName("min_records_for_failure_pattern") val failurePatternMinRecords: Long?
)
