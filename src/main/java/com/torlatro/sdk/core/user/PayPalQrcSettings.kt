/*
 * Carries three boolean flags as an immutable kotlinx-serializable value; none has a default.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class PayPalQrcSettings(
    val isEnabled: Boolean,
    val isCheckoutEnabled: Boolean,
    val isActivated: Boolean
)
