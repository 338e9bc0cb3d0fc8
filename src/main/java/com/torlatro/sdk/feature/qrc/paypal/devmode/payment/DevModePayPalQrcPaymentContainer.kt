/*
 * Plugs the PayPal payment screen into the shared dev-mode QR-code payment container, which asks
 * onCreatePaymentFragment for its child fragment.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentContainer
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment

internal class DevModePayPalQrcPaymentContainer : DevModeQrcPaymentContainer() {

    //region Callbacks
    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment = DevModePayPalQrcPaymentFragment()
    //endregion
}
