/*
 * Serializable record of three enablement flags plus a nullable eopStatus string.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class KeyInSettings(
    val isEnabled: Boolean,
    val isCheckoutEnabled: Boolean,
    val isActivated: Boolean,
    val eopStatus: String?,
)
