package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * Tells which of the reader's accessibility modes the device's own accessibility settings ask
 * for: speech when a screen reader explores by touch, high contrast when high contrast text is on.
 */
interface AccessibilityServicesProxy {
    fun activeAccessibilityModes(): List<AccessibilityModeType>

    companion object {
        private const val HIGH_TEXT_CONTRAST_ENABLED = "high_text_contrast_enabled"

        fun create(
            context: Context,
            availableAccessibilityModes: () -> List<AccessibilityModeType>
        ): AccessibilityServicesProxy = object : AccessibilityServicesProxy {
            override fun activeAccessibilityModes() = availableAccessibilityModes().filter {
                when (it) {
                    AccessibilityModeType.Speech ->
                        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager).isTouchExplorationEnabled
                    AccessibilityModeType.HighContrast ->
                        Settings.Secure.getInt(context.contentResolver, HIGH_TEXT_CONTRAST_ENABLED, 0) == 1
                }
            }
        }
    }
}
