/*
 * Holds two Boolean flags, isEnabled and isCheckoutEnabled. Calling the companion as
 * VenmoQrcSettings(...) builds a VenmoQrcSettingsImpl, with both flags passed by name.
 */
package com.torlatro.android.entities

interface VenmoQrcSettings {

    val isEnabled: Boolean

    val isCheckoutEnabled: Boolean

    companion object : (Boolean, Boolean) -> VenmoQrcSettings {

        override operator fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
        ): VenmoQrcSettings = VenmoQrcSettingsImpl(
            isEnabled = isEnabled,
            isCheckoutEnabled = isCheckoutEnabled,
        )
    }
}
