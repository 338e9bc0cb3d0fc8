package com.telnoro.pos

import android.content.ComponentName
import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.startup.InitializationProvider
import com.torlatro.stubs.AndroidKeyStoreStandIn
import stubs.backend.StandInBackend
import stubs.backend.StandInPayments
import stubs.backend.environment
import stubs.reader.SimulatedReader
import stubs.reader.SimulatedUsbManager
import stubs.reader.plugIn

/**
 * TelnoroApp as Robolectric boots it for the app's tests and the start command (Robolectric picks
 * a Test-prefixed application by name). It first does what the device does before
 * Application.onCreate and Robolectric does not: it installs the device's AndroidKeyStore (a
 * stand-in) and creates the manifest's content providers (lifecycle-process, and androidx.startup's
 * WorkManager initializer). It also starts the stand-in backend ([backend], one per test process)
 * and points the SDK at it with `torlatro.backend.url`, and plugs the simulated card reader of the
 * room ([lector]) into the device's links.
 */
open class TestTelnoroApp : TelnoroApp() {

    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        usb = lector.plugIn(usbAttached = false)
        System.setProperty("torlatro.backend.url", backend.url)
        listOf<ContentProvider>(ProcessLifecycleOwnerInitializer(), InitializationProvider()).forEach {
            it.attachInfo(this, packageManager.getProviderInfo(ComponentName(this, it.javaClass), PackageManager.GET_META_DATA))
        }
        super.onCreate()
    }

    companion object {
        val backend = StandInBackend().apply { environment("telnoro-pos") }

        /** The card reader in the room, unpaired, on the device's Bluetooth and USB links from boot. */
        val lector = SimulatedReader()
        lateinit var usb: SimulatedUsbManager

        /** The stand-in's card payment endpoints (orders, their decline rule, lookups). */
        val payments = StandInPayments(backend)
    }
}
