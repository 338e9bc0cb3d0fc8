/*
 * Declares an analytics hook over a UsbManager, built with the IO dispatcher, whose work begins
 * when start() is called.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.analytics.Analytics
import kotlinx.coroutines.Dispatchers

@Suppress("TooManyFunctions", "DeferredResultUnused")
internal interface UsbManagerAnalytics {

    fun start()

    companion object {
        fun create(
            usbManager: UsbManager,
            analytics: Analytics,
        ): UsbManagerAnalytics = UsbManagerAnalyticsImpl(Dispatchers.IO, usbManager, analytics)
    }
}
