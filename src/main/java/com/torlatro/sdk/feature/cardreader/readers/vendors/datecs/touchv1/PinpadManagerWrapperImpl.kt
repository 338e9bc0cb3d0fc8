/*
 * The Touch V1 pinpad wrapper over the terminal's PinpadManager: powers the pinpad up before
 * opening its link, and maps accessibility modes, speech, UI lock, LED lights and night mode onto
 * the terminal's calls. Speech mode hands the terminal the keypad touch areas.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.NoAccessibilityModeConfig
import com.torlatro.sdk.meta.PlatformClock
import java.text.NumberFormat
import java.util.concurrent.TimeUnit

/**
 * Each power-on attempt waits this long before the status check, but never longer than the whole
 * timeout: a 2 s timeout waits 500 ms per attempt, while a 200 ms timeout waits 200 ms.
 */
private const val PINPAD_INTERVAL_MS = 500L

internal class PinpadManagerWrapperImpl(
    private val delegate: PinpadManager,
    private val context: Context,
    private val touchAreasReader: PinpadTouchAreasReader,
    private val clock: PlatformClock
) : PinpadManagerWrapper {

    /**
     * Turns the pinpad on and waits until its status reports ready (1), or until the timeout
     * passes; one attempt is always made.
     */
    private fun setPinpadReady(timeout: Long, unit: TimeUnit): Boolean {
        // The elapsed time is measured against this start and compared with timeoutMs, so a 1 s
        // timeout with 500 ms intervals gives two or three attempts before giving up.
        val start = clock.timeSinceBoot
        val timeoutMs = unit.toMillis(timeout)
        val intervalMs = timeoutMs.coerceAtMost(PINPAD_INTERVAL_MS)
        do {
            delegate.turnOn()
            // Blocks the calling thread for each interval.
            Thread.sleep(intervalMs)
            if (delegate.status == 1) return true
        } while (clock.timeSinceBoot - start <= timeoutMs)
        return false
    }

    override fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket? {
        // A pinpad that never reports ready yields null rather than an exception, and the link is
        // not opened.
        if (!setPinpadReady(timeout, unit)) return null

        // A null from the terminal also yields null; otherwise the pinpad's streams are wrapped as
        // a Crone command socket.
        return delegate.openPinpad()?.run { PinpadSocketImpl(inputStream, outputStream) }
    }

    override fun setNightMode(mode: Int) = delegate.setNightMode(mode)

    override fun availableAccessibilityModes(): List<AccessibilityModeType> =
        delegate.getAccessibilityModes().toList().mapNotNull {
            when (it) {
                PinpadManager.MODE_HIGH_CONTRAST -> AccessibilityModeType.HighContrast
                PinpadManager.MODE_SPEECH -> AccessibilityModeType.Speech
                else -> null
            }
        }

    override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<AccessibilityModeConfig> =
        when (mode) {
            // Terminal scheme numbers are taken as HighContrastModeType ordinals; numbers outside
            // that range are dropped.
            AccessibilityModeType.HighContrast -> delegate.getHighContrastSchemes().toList().mapNotNull { HighContrastModeType.entries.getOrNull(it) }
            AccessibilityModeType.Speech -> listOf(NoAccessibilityModeConfig)
        }

    override fun lockUi() = delegate.setStatusBarLocked(true)

    override fun unlockUi() = delegate.setStatusBarLocked(false)

    override fun setLedLightsVisible(ledLightsVisible: Boolean) = delegate.setLedLightsVisible(ledLightsVisible)

    override fun say(id: Long, message: CharSequence) = delegate.speak(id, message.toString())

    override fun silent(id: Long) = delegate.stopSpeaking(id)

    override fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?) = when (mode) {
        // No mode switches accessibility off on the terminal.
        null -> delegate.setAccessibilityMode(PinpadManager.MODE_NONE, 0, null)
        AccessibilityModeType.HighContrast ->
            delegate.setAccessibilityMode(PinpadManager.MODE_HIGH_CONTRAST, (config as? HighContrastModeType)?.ordinal ?: 0, null)
        // The touch areas are recomputed from the current display size on every call.
        AccessibilityModeType.Speech -> delegate.setAccessibilityMode(PinpadManager.MODE_SPEECH, 0, touchAreasReader.read())
    }

    /**
     * Grouping follows the first locale of the current configuration.
     */
    override fun formatNumber(number: Long): String =
        NumberFormat.getIntegerInstance(context.resources.configuration.locales[0]).format(number)
}
