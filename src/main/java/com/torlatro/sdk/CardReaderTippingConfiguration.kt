package com.torlatro.sdk

/**
 * Both reader styles default to None unless set explicitly.
 */
data class CardReaderTippingConfiguration(
    val torlatroReaderTippingStyle: TorlatroReaderTippingStyle = TorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None,
)
