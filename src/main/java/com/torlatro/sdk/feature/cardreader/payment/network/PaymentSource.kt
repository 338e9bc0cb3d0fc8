/*
 * Internal serializable payment source wrapping a required CardPresent value under the
 * card_present key.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentSource(
    @SerialName("card_present")
    val cardPresent: CardPresent,
)
