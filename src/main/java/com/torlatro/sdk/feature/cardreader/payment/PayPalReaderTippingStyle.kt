package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so a chosen style can travel in a Bundle or Intent. Every variant but
 * PredefinedPercentage is a singleton object, so a when over this sealed type covers five cases.
 */
sealed class PayPalReaderTippingStyle: Parcelable {
    /**
     * Reader UI won't display any tipping screen
     *
     */
    @Parcelize
    object None : PayPalReaderTippingStyle()

    /**
     * Reader UI will display tipping screen based on the reader configuration
     *
     */
    @Parcelize
    object Default : PayPalReaderTippingStyle()

    /**
     * Reader UI will display tipping screen with a custom amount
     *
     */
    @Parcelize
    object CustomAmount : PayPalReaderTippingStyle()

    /**
     * Reader UI will display tipping screen based on SDK configuration
     *
     */
    @Parcelize
    object SDKConfigured : PayPalReaderTippingStyle()

    /**
     * Reader UI will display tipping screen based on preconfigured list of predefined percentages
     *
     * @param options list of predefined percentages to be displayed with optional default selected tip percentage
     */
    @Parcelize
    data class PredefinedPercentage(val options: TippingPercentageOptions? = null) : PayPalReaderTippingStyle()
}
