/*
 * Turns the decoded Klarna in-store DTO into its entity, reading each null flag as false.
 */
package com.torlatro.sdk.core.user.shadow

import com.torlatro.android.entities.KlarnaInStoreSettings

class KlarnaInStoreSettingsMapper {
    /**
     * For example, a DTO with only activated set to true yields false, false, true.
     */
    fun map(from: KlarnaInStoreSettingsDto): KlarnaInStoreSettings =
        KlarnaInStoreSettings(
            from.isEnabled ?: false,
            from.isCheckoutEnabled ?: false,
            from.isActivated ?: false,
        )
}
