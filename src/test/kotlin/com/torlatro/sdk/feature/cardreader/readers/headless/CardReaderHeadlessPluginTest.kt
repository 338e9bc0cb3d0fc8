package com.torlatro.sdk.feature.cardreader.readers.headless

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKLifecycle
import com.torlatro.sdk.config
import com.torlatro.sdk.core.auth.ConnectionOAuthToken
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.PairingState
import com.torlatro.stubs.AndroidKeyStoreStandIn
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StandInBackend
import stubs.backend.environment
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/**
 * The headless reader calls through the SDK's public ReaderSettings, on the plugin that the card
 * reader feature (CardReaderFeature) provides.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardReaderHeadlessPluginTest {

    @Test
    fun aReaderIsDiscoveredPairedListedAndForgotten(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        // Installed before anything else runs, ahead of configuring the SDK.
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        // Location and Bluetooth scan and connect permissions, granted before discovery starts.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        // The documents the backend serves for this account: no experiments, and a card reader
        // configuration that is enabled and lists one available reader model.
        backend.addAccount(StandInBackend.Account("merchant-1")).documents.apply {
            put("v1/experiments", """{"experiments":[]}""")
            put("v1/card_reader", """{"enabled":true,"currency":"USD","offline":{},"gratuity":null,"reader_provisioning":{"available":["DATECS_DEVICE_3"]}}""")
        }
        val token = backend.issueToken("merchant-1")
        // Always succeeds with the token issued above.
        val provider = object : ConnectionTokenProviderSuspending {
            override suspend fun provideTokens() = ConnectionTokenProviderResult.Success(ConnectionOAuthToken(token))
        }
        TorlatroSDK.configure(config(context) { customAuth { tokenProvider = provider } }.apply {
            backendEnvironment = backend.environment("")
            addFeature(CardReaderFeature.Configuration)
        })
        // Delivers ON_START to the SDK lifecycle through the process lifecycle owner.
        TorlatroSDKLifecycle(0).onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        // The simulated reader is plugged in before discovery, so the first non-empty scan result
        // contains it.
        val simulated = SimulatedReader().also { it.plugIn() }
        val settings = TorlatroSDK.readerSettings!!

        val discovery = await { settings.discoverReaders(setOf(ConnectionType.Bluetooth)) }
        // Waits for the first non-empty list and requires exactly one reader in it.
        val found = await { discovery.discoveredReaders.first { it.isNotEmpty() } }.single()
        assertEquals(simulated.address, found.address)

        val pairing = await { settings.pair(found) }
        // The pairing pauses in ConfirmCode until the code is confirmed; the test checks it
        // against the code the simulated reader displays, then presses it on the reader.
        val code = (await { pairing.state.first { it is PairingState.ConfirmCode } } as PairingState.ConfirmCode).code
        assertEquals(simulated.displayedCode, code)
        simulated.pressOnReader(code)
        // Waits for either terminal state, so a failed pairing shows up as a mismatch rather than
        // a timeout.
        assertEquals(PairingState.Success, await { pairing.state.first { it is PairingState.Success || it is PairingState.Failed } })

        // The paired list is a flow; the first non-empty emission holds the newly paired reader.
        val paired = await { settings.pairedReaders().first { it.readers.isNotEmpty() } }.readers.single()
        assertEquals(simulated.serial, paired.serialNumber)
        await { settings.forget(paired) }
        // Forgetting is confirmed by the flow later emitting an empty list.
        await { settings.pairedReaders().first { it.readers.isEmpty() } }
    }

    /** Runs [block] off the main thread while the main looper, which the SDK posts to, is idled here. */
    private fun <T> await(block: suspend () -> T): T {
        // Each block runs on a pool thread and is cut off after 20 seconds.
        val result = CompletableFuture.supplyAsync { runBlocking { withTimeout(20_000) { block() } } }
        // Polls every 20 ms and runs the main looper's pending work from the test thread until the
        // block completes.
        while (!result.isDone) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        // Returns the block's result or rethrows its failure, including the timeout.
        return result.join()
    }
}
