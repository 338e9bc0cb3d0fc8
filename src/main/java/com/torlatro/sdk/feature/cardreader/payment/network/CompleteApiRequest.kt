/*
 * Pairs a pending order id with its payment source, and both fields are required and sent under
 * snake_case keys.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteApiRequest(
    @SerialName("pending_order_id") val pendingOrderId: String,
    @SerialName("payment_source") val paymentSource: PaymentSource
)
