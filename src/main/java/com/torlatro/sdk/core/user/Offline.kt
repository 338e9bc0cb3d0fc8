package com.torlatro.sdk.core.user

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Offline payment settings of the account.
 */
@Serializable
data class Offline(
    @SerialName("proactive_offline") val proactiveOffline: ProactiveOffline? = null,
)
