/*
 * Models hand-keyed card entry settings as an interface; calling the companion, KeyInSettings(a,
 * b, c, s), builds the internal data class below.
 */
package com.torlatro.android.entities

/**
 * Settings for keying in card numbers by hand.
 */
interface KeyInSettings {
    val isEnabled: Boolean
    val isCheckoutEnabled: Boolean
    val isActivated: Boolean
    val eopStatus: String?

    companion object : (Boolean, Boolean, Boolean, String?) -> KeyInSettings {
        override fun invoke(
            isEnabled: Boolean,
            isCheckoutEnabled: Boolean,
            isActivated: Boolean,
            eopStatus: String?
        ): KeyInSettings = KeyInSettingsImpl(isEnabled, isCheckoutEnabled, isActivated, eopStatus)
    }
}

/**
 * Equality and hashing cover all four values, since this is a data class.
 */
internal data class KeyInSettingsImpl(
    override val isEnabled: Boolean,
    override val isCheckoutEnabled: Boolean,
    override val isActivated: Boolean,
    override val eopStatus: String?
) : KeyInSettings
