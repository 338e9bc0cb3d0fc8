/*
 * Deserializable response unit whose amount defaults to null when absent.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.Serializable

@Serializable
internal data class PurchaseUnitResponse(
    val amount: Amount? = null
)
