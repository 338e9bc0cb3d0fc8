package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Offline payment settings of the account.
 */
@Serializable
data class Offline(
    @SerialName("proactive_offline") val proactiveOffline: ProactiveOffline? = null,
    // Seconds; -1 when the account sends none, which the offline configuration storage reads as unset.
    @SerialName("cache_ttl") val cacheTTL: Long = -1,
    @SerialName("max_time") val maxTime: Long = -1,
    @SerialName("retention_seconds") val retentionSeconds: Long = -1,
)
