/*
 * Serializable record of three flags: enabled, checkout enabled and activated.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class KlarnaInStoreSettings(
    val isEnabled: Boolean,
    val isCheckoutEnabled: Boolean,
    val isActivated: Boolean,
)
