/*
 * Tipping styles for Torlatro readers, where None means no tipping.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class InternalTorlatroReaderTippingStyle {
    None,

    Default,

    Amount,

    Percentage,

    SDKConfigured
}
