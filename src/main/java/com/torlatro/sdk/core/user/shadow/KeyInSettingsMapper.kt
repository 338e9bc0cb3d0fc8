/*
 * Turns a decoded key-in settings DTO into the KeyInSettings entity, reading each null flag as
 * false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.KeyInSettings

class KeyInSettingsMapper {
    /**
     * eopStatus is passed on as is, so it can still be null.
     */
    fun map(from: KeyInSettingsDto): KeyInSettings =
        KeyInSettings(
            from.isEnabled ?: false,
            from.isCheckoutEnabled ?: false,
            from.isActivated ?: false,
            from.eopStatus,
        )
}
