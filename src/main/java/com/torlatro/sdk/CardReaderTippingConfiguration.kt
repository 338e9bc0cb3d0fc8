/*
 * Holds one tipping style for each reader type; both default to None, so tipping stays off unless
 * set.
 */
package com.torlatro.sdk

import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle

data class CardReaderTippingConfiguration(
    val torlatroReaderTippingStyle: TorlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None,
)
