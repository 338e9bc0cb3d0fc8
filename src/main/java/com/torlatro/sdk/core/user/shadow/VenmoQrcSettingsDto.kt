/*
 * Decodes the settings object; either flag stays null when its key is absent.
 */
package com.torlatro.sdk.core.user.shadow

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class VenmoQrcSettingsDto(
    @SerialName("enabled")
    val isEnabled: Boolean? = null,
    @SerialName("checkoutEnabled")
    val isCheckoutEnabled: Boolean? = null
)
