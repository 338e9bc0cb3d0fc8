/*
 * Powers the pinpad and polls its status until it is ready or time runs out, then opens it and
 * wraps its streams in a PinpadSocketV2Impl whose off-listeners bind to the stored context. Null
 * means the pinpad was not ready in time or nothing was opened.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv2

import android.content.Context
import com.android.pinpad.PinpadManager
import com.torlatro.sdk.meta.PlatformClock
import java.util.concurrent.TimeUnit

internal class PinpadManagerWrapperV2Impl(
    private val bluepadManager: PinpadManager,
    private val context: Context,
    private val clock: PlatformClock
) : PinpadManagerWrapperV2 {

    /**
     * Each try calls turnOn, sleeps, then checks status. A 2 s timeout sleeps 500 ms per try, and
     * a 200 ms timeout sleeps 200 ms. The do-while always tries at least once.
     */
    private fun setPinpadReady(timeout: Long, unit: TimeUnit): Boolean {
        val start = clock.timeSinceBoot
        val timeoutMs = unit.toMillis(timeout)
        val intervalMs = timeoutMs.coerceAtMost(PINPAD_INTERVAL_MS)
        do {
            bluepadManager.turnOn()
            Thread.sleep(intervalMs)
            // status 1 means the pinpad is ready
            if (bluepadManager.status == 1) {
                return true
            }
        } while (clock.timeSinceBoot - start <= timeoutMs)
        return false
    }

    override fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocketV2? {
        if (!setPinpadReady(timeout, unit)) return null

        return bluepadManager.openPinpad()?.run {
            PinpadSocketV2Impl(
                input = inputStream,
                output = outputStream,
                pinpadOffListenerFactory = ::createPinpadOffListener
            )
        }
    }

    fun createPinpadOffListener(callback: () -> Unit) = PinpadOffListenerV2Impl(context, callback)
}
