/*
 * Models whether accessibility is requested or not, or active as high contrast or speech with a
 * HighContrastModeType. HighContrast and SpeechMode compare by type, so equal types mean equal
 * objects and hashes.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

sealed class AccessibilityMode {
    class HighContrast(val type: HighContrastModeType) : AccessibilityMode() {
        override fun equals(other: Any?): Boolean =
            other is HighContrast && other.type == type

        override fun hashCode(): Int = type.hashCode()
    }

    class SpeechMode(val type: HighContrastModeType) : AccessibilityMode() {
        override fun equals(other: Any?): Boolean =
            other is SpeechMode && other.type == type

        override fun hashCode(): Int = type.hashCode()
    }

    /**
     * Identity equality only; hashCode stays inherited, which holds up because the object has one
     * instance.
     */
    object Requested : AccessibilityMode() {
        override fun equals(other: Any?): Boolean = other === this
    }

    object NotRequested : AccessibilityMode() {
        override fun equals(other: Any?): Boolean = other === this
    }
}
