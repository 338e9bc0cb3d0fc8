/*
 * Serializable payment payload with one optional payee pricing tier id, null by default.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentInstruction(
    @SerialName("payee_pricing_tier_id")
    val payeePricingTierId: String? = null,
)
