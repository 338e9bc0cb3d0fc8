/*
 * Module-internal data class giving VenmoQrcSettings instances value equality over both flags.
 */
package com.torlatro.android.entities

internal data class VenmoQrcSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
) : VenmoQrcSettings
