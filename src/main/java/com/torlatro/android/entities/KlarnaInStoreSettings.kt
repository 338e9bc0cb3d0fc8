/*
 * Models in-store Klarna settings as an interface with three flags; invoking the companion with
 * them in declaration order returns the internal data class below.
 */
package com.torlatro.android.entities

/**
 * Settings for in-store Klarna payments.
 */
interface KlarnaInStoreSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean

    companion object : (Boolean, Boolean, Boolean) -> KlarnaInStoreSettings {
        /**
         * The three Booleans are positional, so a swapped pair still compiles.
         */
        override fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
            isActivated: Boolean
        ): KlarnaInStoreSettings = KlarnaInStoreSettingsImpl(isEnabled, isCheckoutEnabled, isActivated)
    }
}

internal data class KlarnaInStoreSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean
) : KlarnaInStoreSettings
