/*
 * Picks the activation layout from a resource flag and the device's accessibility settings.
 */
package com.torlatro.sdk.feature.qrc.ui.activation

import android.content.Context
import com.zalsavel.ui.extentions.isScreenReaderOn
import com.torlatro.sdk.commons.accessibility.isFontScaleEnabled
import com.torlatro.sdk.feature.qrc.R

internal fun Context.toLayoutType(): ActivationLayoutType {

    val isPortraitOnly = this.resources.getBoolean(R.bool.activation_is_portrait_only)
    val isScreenReaderOn = isScreenReaderOn()
    val isFontScaleEnabled = isFontScaleEnabled()

    // Default needs all three conditions: the portrait-only resource is true, no screen reader and
    // no font scaling. Any single failure, such as a screen reader being on, gives Accessibility.
    return when {
        isPortraitOnly && !isScreenReaderOn && !isFontScaleEnabled -> ActivationLayoutType.Default
        else -> ActivationLayoutType.Accessibility
    }
}
