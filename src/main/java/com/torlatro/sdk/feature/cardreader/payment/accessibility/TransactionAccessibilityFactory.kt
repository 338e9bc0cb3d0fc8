package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

/**
 * The accessibility mode a new transaction starts in.
 */
interface TransactionAccessibilityFactory {
    fun initialAccessibilityConfig(): AccessibilityMode

    companion object {
        /**
         * The first mode the device asks for starts with its first configuration; a mode with no
         * configuration is only requested, so that one is chosen during the payment.
         */
        fun create(
            infoProvider: AccessibilityServicesProxy,
            availableConfigurationsForAccessibilityMode: (AccessibilityModeType) -> List<AccessibilityModeConfig>
        ): TransactionAccessibilityFactory = object : TransactionAccessibilityFactory {
            override fun initialAccessibilityConfig(): AccessibilityMode {
                val mode = infoProvider.activeAccessibilityModes().firstOrNull() ?: return AccessibilityMode.NotRequested
                val config = availableConfigurationsForAccessibilityMode(mode)
                    .filterIsInstance<HighContrastModeType>().firstOrNull() ?: return AccessibilityMode.Requested
                return when (mode) {
                    AccessibilityModeType.Speech -> AccessibilityMode.SpeechMode(config)
                    AccessibilityModeType.HighContrast -> AccessibilityMode.HighContrast(config)
                }
            }
        }
    }
}
