/*
 * Holds card reader settings decoded with kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.torlatro.sdk.core.auth.merchant.response

import com.torlatro.sdk.core.user.AmountRange
import com.torlatro.sdk.core.user.Gratuity
import com.torlatro.sdk.core.user.Installments
import com.torlatro.sdk.core.user.Offline
import com.torlatro.sdk.core.user.ReaderConfig
import com.torlatro.sdk.core.user.ReaderProvisioning
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent and decode as null, but enabled, currency, offline and gratuity
 * have no default, so each must be present. Gratuity may be an explicit null. amountLimits nests
 * two string-keyed maps that end in an AmountRange.
 */
@Serializable
data class CardReaderResponse(
    val enabled: Boolean,
    val currency: String,
    @SerialName("reader_provisioning") val readerProvisioning: ReaderProvisioning? = null,
    val installments: Installments? = null,
    @SerialName("amount_limits") val amountLimits: Map<String, Map<String, AmountRange>>? = null,
    @SerialName("reader_settings") val readerSettings: Map<String, ReaderConfig>? = null,
    val offline: Offline,
    val gratuity: Gratuity?,
    @SerialName("network_timeout_seconds") val networkTimeoutSeconds: Long? = null,
)
