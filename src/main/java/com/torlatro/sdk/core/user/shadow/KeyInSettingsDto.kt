/*
 * Holds key-in settings decoded by kotlinx.serialization; any key absent from the input leaves its
 * field null.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName strips the is prefix from the JSON keys, while eopStatus uses its property name as
 * key.
 */
@Serializable
data class KeyInSettingsDto(

    @SerialName("enabled")
    val isEnabled: Boolean? = null,

    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null,

    @SerialName("activated")
    val isActivated: Boolean? = null,

    val eopStatus: String? = null,
)
