/*
 * Models payment-link settings as an interface; invoking the companion with two flags and an
 * optional status returns a PaymentLinkSettingsImpl.
 */
package com.torlatro.android.entities

/**
 * Settings for payment links.
 */
interface PaymentLinkSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val eopStatus: String?

    companion object : (Boolean, Boolean, String?) -> PaymentLinkSettings {
        override fun invoke(isEnabled: Boolean, isCheckoutEnabled: Boolean, eopStatus: String?): PaymentLinkSettings =
            PaymentLinkSettingsImpl(isEnabled, isCheckoutEnabled, eopStatus)
    }
}
