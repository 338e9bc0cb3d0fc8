/*
 * Converts the decoded settings into the entity type, turning each missing flag into false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.VenmoQrcSettings

internal class VenmoQrcSettingsMapper {
    fun map(from: VenmoQrcSettingsDto) = VenmoQrcSettings(
        isEnabled = from.isEnabled ?: false,
        isCheckoutEnabled = from.isCheckoutEnabled ?: false
    )
}
