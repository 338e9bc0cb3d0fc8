/*
 * Serializable choice between CAPTURE and AUTHORIZE for an order.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.Serializable

@Serializable
enum class OrderIntent {
    CAPTURE,
    AUTHORIZE,
}
