/*
 * Wraps the pinpad operations the touch reader needs. Because it extends
 * `PaymentsAccessibilityDelegate`, the same object also handles speech and accessibility mode
 * changes.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityDelegate
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

import java.util.concurrent.TimeUnit

internal interface PinpadManagerWrapper: PaymentsAccessibilityDelegate {

    /**
     * Waits up to `timeout`, measured in `unit`, for a socket; null when none opened.
     */
    fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket?

    fun setNightMode(mode: Int)

    fun availableAccessibilityModes(): List<AccessibilityModeType>

    fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityModeConfig>

    fun lockUi()

    fun unlockUi()

    /**
     * Called by the LED lights manager.
     */
    fun setLedLightsVisible(ledLightsVisible: Boolean)
}
