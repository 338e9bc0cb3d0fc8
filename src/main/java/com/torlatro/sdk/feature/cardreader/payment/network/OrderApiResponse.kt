package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a response missing any of these keys still decodes.
 */
@Serializable
internal data class OrderApiResponse(
    val status: String? = null,
    @SerialName("pending_order_id")
    val pendingOrderId: String? = null,
    @SerialName("complete_contact_url")
    val completeContactUrl: String? = null,
    @SerialName("payment_result")
    val paymentResult: PaymentResult? = null,
    @SerialName("purchase_unit")
    val purchaseUnit: PurchaseUnitResponse? = null,
)
