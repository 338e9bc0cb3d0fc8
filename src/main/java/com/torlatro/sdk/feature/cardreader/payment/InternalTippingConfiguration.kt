/*
 * Parcelable pair of tipping styles, one for each reader family, both defaulting to None.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build
import kotlinx.parcelize.Parcelize

/**
 * Tipping styles configured for Torlatro and PayPal readers.
 */
@Parcelize
data class InternalTippingConfiguration (
    val torlatroReaderTippingStyle: InternalTorlatroReaderTippingStyle = InternalTorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle = PayPalReaderTippingStyle.None
    ) : Parcelable {

        /**
         * True when either style is not None, and always true on either Torlatro terminal generation
         * whatever the styles are.
         */
        val isTippingEnabled: Boolean
            get() = (
                torlatroReaderTippingStyle != InternalTorlatroReaderTippingStyle.None ||
                    payPalReaderTippingStyle != PayPalReaderTippingStyle.None ||
                    Build.isTorlatroTerminal() ||
                    Build.isTorlatroTerminalV2()
                )
}
