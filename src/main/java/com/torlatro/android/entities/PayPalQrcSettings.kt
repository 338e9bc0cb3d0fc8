/*
 * Defines seller QR code payment settings as an interface; calling PayPalQrcSettings(a, b, c) runs
 * the companion's invoke, which builds the internal data class implementation.
 */
package com.torlatro.android.entities

import kotlin.jvm.functions.Function3

/**
 * Seller settings for QR code payments.
 *
 * @property isEnabled whether QR code payments are enabled
 * @property isCheckoutEnabled whether QR code payments are enabled at checkout
 * @property isActivated whether QR code payments are activated
 */
interface PayPalQrcSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean
    /**
     * Because the companion is a Function3, it can also be passed wherever a three-argument
     * factory is expected.
     */
    companion object : Function3<Boolean, Boolean, Boolean, PayPalQrcSettings> {
        override operator fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
            isActivated: Boolean
        ): PayPalQrcSettings = PayPalQrcSettingsImpl(
            isEnabled,
            isCheckoutEnabled,
            isActivated
        )
    }
}
