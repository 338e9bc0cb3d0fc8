package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * The reader side of accessibility: speaks or stops a message (SSML text) and switches the mode;
 * null mode and config switch accessibility off.
 */
interface PaymentsAccessibilityDelegate {
    fun say(id: Long, message: CharSequence)

    fun silent(id: Long)

    fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?)

    /** The number as the reader's speech engine should read it. */
    fun formatNumber(number: Long): String
}
