/*
 * Checks which of three USB attach activities UsbFeatureManager enables once the user config is
 * ready, given the wired direct pair switch and the user's beta feature flags. activities() hands
 * over the config, waits on the background events loop, then reads each component's enabled
 * setting from the package manager.
 */
package com.torlatro.sdk.feature.cardreader.usb

import android.content.ComponentName
import android.content.pm.PackageManager
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.user.CurrencyCode
import com.torlatro.sdk.core.user.userconfig.UserConfig
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UsbFeatureManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    private class User(override val betaFeatures: Set<String>) : UserConfig {
        override val userUUID = "merchant"
        override val currency: CurrencyCode? = null
    }

    /** Enabled states of the V1, headless and V2 USB attach activities after the user config is ready. */
    private fun activities(wiredDirectPair: Boolean, vararg flags: String): List<Boolean> {
        UsbFeatureManager.onUserConfigReady(context, MutableState.create<UserConfig?>(User(flags.toSet())), wiredDirectPair)
        // The latch is counted down by a task posted to the background loop. Waiting on it, for up
        // to five seconds, gives work the manager queued there time to run before the settings are
        // read.
        CountDownLatch(1).also { done -> EventsLoop.background.post { done.countDown() } }.await(5, TimeUnit.SECONDS)
        return listOf("ReaderUsbDeviceAttachedActivity", "HeadlessReaderUsbDeviceAttachedActivity", "V2ReaderUsbDeviceAttachedActivity").map {
            // Any setting other than explicitly enabled, including the default state, counts as
            // false.
            context.packageManager.getComponentEnabledSetting(ComponentName(context, "com.torlatro.sdk.feature.cardreader.ui.readers.usb.$it")) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }
    }

    @Test
    fun usbActivitiesFollowWiredDirectPairAndTheV2Flag() {
        val v2 = "payments-sdk-android-cardreader-usb-transport-v2"
        // Wired direct pair without the V2 flag enables only the V1 activity.
        assertEquals(listOf(true, false, false), activities(true))
        assertEquals(listOf(true, false, true), activities(true, v2))
        // With wired direct pair off, only the headless activity is enabled, even though the V2
        // flag is present.
        assertEquals(listOf(false, true, false), activities(false, v2))
    }
}
