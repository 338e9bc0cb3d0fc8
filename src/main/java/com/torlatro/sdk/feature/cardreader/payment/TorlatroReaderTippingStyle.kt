package com.torlatro.sdk.feature.cardreader.payment

/**
 * Tipping style asked for by the host for one payment; same values as the public
 * [com.torlatro.sdk.TorlatroReaderTippingStyle].
 */
enum class TorlatroReaderTippingStyle {
    None,
    Default,
    Amount,
    Percentage
}
