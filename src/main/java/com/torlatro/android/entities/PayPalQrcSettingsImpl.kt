/*
 * Holds the three QR code flags, compared by value as a data class.
 */
package com.torlatro.android.entities

internal data class PayPalQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean
) : PayPalQrcSettings
