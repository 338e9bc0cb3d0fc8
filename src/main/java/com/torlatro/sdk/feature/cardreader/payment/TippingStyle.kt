/*
 * A legacy single tipping style that maps each choice onto both reader families at once and
 * produces an InternalTippingConfiguration.
 */
package com.torlatro.sdk.feature.cardreader.payment

@Deprecated(
    message = "Use TorlatroReaderTippingStyle and PayPalReaderTippingStyle", replaceWith = ReplaceWith("TippingConfiguration")
)
enum class TippingStyle {
    // Tipping disabled
    None,

    // Default tipping
    Default,

    // Tipping using suggested amounts
    Amount,

    // Tipping using suggested percentages.
    Percentage;

    fun toTippingConfiguration(): InternalTippingConfiguration {
        // Both whens are exhaustive, which keeps the two mappings in step with the enum constants.
        val torlatroTipping = when (this) {
            Default -> InternalTorlatroReaderTippingStyle.Default
            Amount -> InternalTorlatroReaderTippingStyle.Amount
            Percentage -> InternalTorlatroReaderTippingStyle.Percentage
            None -> InternalTorlatroReaderTippingStyle.None
        }

        // PayPal readers have no plain Amount or Percentage style, so Amount becomes CustomAmount
        // and Percentage becomes a PredefinedPercentage built with its constructor defaults.
        val payPalTipping = when (this) {
            Default -> PayPalReaderTippingStyle.Default
            Amount -> PayPalReaderTippingStyle.CustomAmount
            Percentage -> PayPalReaderTippingStyle.PredefinedPercentage()
            None -> PayPalReaderTippingStyle.None
        }

        return InternalTippingConfiguration(torlatroTipping, payPalTipping)
    }
}
