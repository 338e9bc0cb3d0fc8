/*
 * Value-compared data class backing PaymentLinkSettings; eopStatus may be null.
 */
package com.torlatro.android.entities

internal data class PaymentLinkSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val eopStatus: String?
) : PaymentLinkSettings
