package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents the breakdown of an amount into its components
 */
@Serializable
data class AmountBreakdown(
    /**
     * The total amount of all items
     */
    @SerialName("item_total")
    val itemTotal: AmountComponent? = null,

    /**
     * The shipping fee
     */
    val shipping: AmountComponent? = null,

    /**
     * The tax total
     */
    @SerialName("tax_total")
    val taxTotal: AmountComponent? = null,

    /**
     * The gratuity amount
     */
    val gratuity: AmountComponent? = null,
)
