package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Accessibility modes an integrated reader can offer during a payment.
 */
enum class AccessibilityModeType {
    HighContrast,
    Speech,
}

/**
 * A configuration of an accessibility mode; high contrast is configured by its colour scheme.
 */
interface AccessibilityModeConfig

object NoAccessibilityModeConfig : AccessibilityModeConfig {
    override fun toString() = "NoAccessibilityModeConfig"
}

enum class HighContrastModeType : AccessibilityModeConfig {
    HighContrastWhiteOnBlack,
    HighContrastBlackOnYellow,
    HighContrastBlackOnWhite,
    HighContrastWhiteOnBlue,
}
