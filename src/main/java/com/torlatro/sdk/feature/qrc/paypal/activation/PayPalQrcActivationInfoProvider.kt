/*
 * Declares country-dependent PayPal details text and two carousel string resource ids on top of
 * QrcActivationInfoProvider; the empty companion anchors the create factory.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import androidx.annotation.StringRes
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationInfoProvider

internal interface PayPalQrcActivationInfoProvider : QrcActivationInfoProvider {
    val detailsBody: String

    @get:StringRes
    val activationCarouselText1: Int

    @get:StringRes
    val activationCarouselText4: Int

    companion object
}
