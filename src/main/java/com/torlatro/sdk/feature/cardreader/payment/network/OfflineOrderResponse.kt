package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response for an order stored while offline.
 *
 * @param status Status of the stored order
 * @param pendingOrderId The id of the pending order
 */
@Serializable
data class OfflineOrderResponse(
    val status: String? = null,
    @SerialName("pending_order_id")
    val pendingOrderId: String? = null
)
