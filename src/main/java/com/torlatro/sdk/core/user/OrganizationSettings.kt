package com.torlatro.sdk.core.user

import kotlinx.serialization.Serializable

/**
 * Organization-wide payment method settings; a setting the account lacks is null.
 */
@Serializable
data class OrganizationSettings(
    val klarnaInStoreSettings: KlarnaInStoreSettings?,
    val keyInSettings: KeyInSettings?,
    val payPalQrcSettings: PayPalQrcSettings?,
    val venmoQrcSettings: VenmoQrcSettings?,
)
