/*
 * Supplies the PayPal failure resources to the shared dev-mode QR-code failure screen, which
 * handles all behaviour.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcFailedFragment
import com.torlatro.sdk.feature.qrc.paypal.ui.payment.payPalFailedFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources

internal class DevModePayPalQrcFailedFragment : DevModeQrcFailedFragment() {

    /**
     * Set from one shared top-level value, so every instance uses the same resources.
     */
    override val fragmentResources: FailedFragmentResources = payPalFailedFragmentResources
}
