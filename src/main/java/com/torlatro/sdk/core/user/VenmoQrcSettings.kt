/*
 * Holds the enabled and checkout-enabled flags, serializable with kotlinx.serialization.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class VenmoQrcSettings(
    val isEnabled: Boolean,
    val isCheckoutEnabled: Boolean)
