/*
 * Holds Klarna in-store settings decoded by kotlinx.serialization; absent keys leave their flags
 * null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the same three JSON keys as the key-in settings, but has no eopStatus.
 */
@Serializable
data class KlarnaInStoreSettingsDto(

    @SerialName("enabled")
    val isEnabled: Boolean? = null,

    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,

    @SerialName("activated")
    val isActivated: Boolean? = null,
)
