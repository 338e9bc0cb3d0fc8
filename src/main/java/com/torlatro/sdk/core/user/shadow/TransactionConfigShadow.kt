package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.CurrencyId
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The transaction config as the user-config service sends it; absent keys decode to null.
 */
@Serializable
data class TransactionConfigShadow(
    @SerialName("CONFIG_BY_CURRENCY")
    val configByCurrency: Map<CurrencyId, Map<String, TransactionConfigEntryShadow>>? = null,
    @SerialName("PAYMENT_SESSION_MAX_IDLE_TIME_MS")
    val paymentSessionMaxIdleTimeMs: Long? = null,
    @SerialName("SUPPORTED_READERS")
    val supportedReaders: Set<String>? = null,
)
