/*
 * Stand-in for the vendor system service com.android.pinpad.PinpadManager, which lives in the
 * integrated terminal's firmware and no public registry serves: only the members the app calls.
 * It is a plain stand-in for the device: off this terminal the readers' own feature checks never
 * reach it. The pinpad hardware is [pinpad]: until something is plugged in there the pinpad stays
 * off (status 0) and opens no link. Its screen offers high contrast (four schemes) and speech, and
 * keeps the mode it was last switched to in [accessibilityMode] and [highContrastScheme].
 */
package com.android.pinpad

import android.content.Context
import java.io.InputStream
import java.io.OutputStream

class PinpadManager private constructor() {

    /** The terminal's pinpad: opens its byte link (the room's simulated terminal plugs in here). */
    @Volatile var pinpad: (() -> PinpadConnection)? = null

    /** 1 once the pinpad is powered and ready. */
    var status: Int = 0
        private set

    @Volatile var accessibilityMode: Int = MODE_NONE
        private set
    @Volatile var highContrastScheme: Int = 0
        private set

    fun turnOn() {
        if (pinpad != null) status = 1
    }

    /** The byte link to the pinpad, or null when it cannot be opened. */
    fun openPinpad(): PinpadConnection? = pinpad?.takeIf { status == 1 }?.invoke()

    fun setNightMode(mode: Int) = Unit

    fun setStatusBarLocked(locked: Boolean) = Unit

    fun setLedLightsVisible(visible: Boolean) = Unit

    /** Accessibility modes of the pinpad screen: MODE_* values. */
    fun getAccessibilityModes(): IntArray = intArrayOf(MODE_HIGH_CONTRAST, MODE_SPEECH)

    /** Colour schemes offered in high contrast mode, as indexes of the terminal's scheme list. */
    fun getHighContrastSchemes(): IntArray = intArrayOf(0, 1, 2, 3)

    /** Switches the pinpad screen mode; MODE_NONE switches accessibility off. */
    fun setAccessibilityMode(mode: Int, scheme: Int, touchAreas: ByteArray?) {
        accessibilityMode = mode
        highContrastScheme = scheme
    }

    /** Speaks an utterance (SSML) on the terminal, replacing any other. */
    fun speak(id: Long, text: String) = Unit

    fun stopSpeaking(id: Long) = Unit

    class PinpadConnection(val inputStream: InputStream, val outputStream: OutputStream)

    companion object {
        const val MODE_NONE = 0
        const val MODE_HIGH_CONTRAST = 1
        const val MODE_SPEECH = 2

        private var instance: PinpadManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): PinpadManager = instance ?: PinpadManager().also { instance = it }
    }
}
