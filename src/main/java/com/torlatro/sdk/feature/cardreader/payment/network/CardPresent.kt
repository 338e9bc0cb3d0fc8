/*
 * Models optional card-present order details, and each field defaults to null so it may be absent
 * when decoding.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two merchant fields use snake_case wire names.
 */
@Serializable
internal data class CardPresent(
    val offline: Boolean? = null,
    @SerialName("merchant_approved") val merchantApproved: Boolean? = null,
    @SerialName("merchant_decline_reason") val merchantDeclineReason: OrderMerchantDeclineReason? = null,
    val datecs: Datecs? = null
)
