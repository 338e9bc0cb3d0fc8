/*
 * Groups optional offline and gratuity settings, each null when omitted from input.
 */
package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

@Serializable
data class ReaderConfig(
    val offline: PaymentModeConfig? = null,
    val gratuity: Gratuity? = null,
)
