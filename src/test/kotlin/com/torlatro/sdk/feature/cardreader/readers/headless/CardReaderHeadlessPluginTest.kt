package com.torlatro.sdk.feature.cardreader.readers.headless

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.PowerManager
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKLifecycle
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.config
import com.torlatro.sdk.core.ModuleStore
import com.torlatro.sdk.core.Register
import com.torlatro.sdk.core.auth.AuthStateProvider
import com.torlatro.sdk.core.auth.ConnectionOAuthToken
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.payment.paypal.offline.PayPalOfflinePaymentManager
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.headless.readers.ConnectionType
import com.torlatro.sdk.headless.readers.PairingState
import com.torlatro.sdk.meta.AppInfo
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
 * reader feature provides, with the readers built as that feature builds them (ReadersManager.create).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CardReaderHeadlessPluginTest {

    /** Does what CardReaderFeature's setup, initSdk and getProvidedHeadlessPlugins do for the readers. */
    private class ReadersFeature : FeatureConf {
        override val ID = "readers"
        lateinit var store: ModuleStore
        lateinit var readers: ReadersManager
        lateinit var context: Context
        lateinit var analytics: Analytics

        override fun setup(register: Register) { store = register as ModuleStore }

        override fun internalInit(appContext: Context, accessTokenProvider: ServiceProvider, merchantConfiguration: MerchantConfig,
            authStateProvider: AuthStateProvider, locationInfoState: LocationInfoController, analytics: Analytics, appInfo: AppInfo,
            debugEnabled: Boolean, analyticsWhileRoaming: Boolean, external: ExternalConfig?, globalContext: TorlatroGlobalContext.Initializer,
            uatMode: Boolean, environment: Environment) {
            context = appContext
            this.analytics = analytics
            readers = ReadersManager.create(appContext, Bluetooth.create(appContext), store.fetch(NetworkModule::class.java) as NetworkModule, appInfo,
                merchantConfiguration, authStateProvider, analytics, Translations.create(appContext, merchantConfiguration.userConfigState),
                locationInfoState, OfflineConfigurationStorage.create(appContext), uatMode, true, store.fetch(Encryptor::class.java) as Encryptor,
                environment, store.fetch(DatadogUtil::class.java) as DatadogUtil)
        }

        override fun getProvidedHeadlessPlugins() = listOf(
            CardReaderHeadlessPlugin(
                pairingManager = readers.pairingManager,
                connectedReadersRepository = createUnpairedConnectedReadersRepository(context),
                transactionsManager = readers.transactionsManager,
                userConfig = (store.fetch(UserModule::class.java) as UserModule).userConfig,
                offlinePaymentManager = readers.transactionsManager.offlinePaymentManager as? PayPalOfflinePaymentManager,
                datadogUtil = store.fetch(DatadogUtil::class.java) as DatadogUtil,
                analyticsReporter = HeadlessDiscoveryAnalyticsReporter(analytics),
                readerPowerManager = context.getSystemService(PowerManager::class.java)!!,
            )
        )

        override fun start() = readers.action(ReadersManager.Action.Start)
        override fun stop() = readers.action(ReadersManager.Action.Stop)
        override fun headlessApi(action: Action) = error("screens only")
        override fun screen(action: Action) = error("screens only")
        override fun isActionValid(action: Action) = false
        override fun requirements(action: Action) = emptyList<com.torlatro.sdk.core.permission.Prerequisite>()
    }

    @Test
    fun aReaderIsDiscoveredPairedListedAndForgotten(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        backend.addAccount(StandInBackend.Account("merchant-1")).documents.apply {
            put("v1/experiments", """{"experiments":[]}""")
            put("v1/card_reader", """{"enabled":true,"currency":"USD","offline":{},"gratuity":null,"reader_provisioning":{"available":["DATECS_DEVICE_3"]}}""")
        }
        val token = backend.issueToken("merchant-1")
        val provider = object : ConnectionTokenProviderSuspending {
            override suspend fun provideTokens() = ConnectionTokenProviderResult.Success(ConnectionOAuthToken(token))
        }
        TorlatroSDK.configure(config(context) { customAuth { tokenProvider = provider } }.apply {
            backendEnvironment = backend.environment("")
            addFeature(ReadersFeature())
        })
        TorlatroSDKLifecycle(0).onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        val simulated = SimulatedReader().also { it.plugIn() }
        val settings = TorlatroSDK.readerSettings!!

        val discovery = await { settings.discoverReaders(setOf(ConnectionType.Bluetooth)) }
        val found = await { discovery.discoveredReaders.first { it.isNotEmpty() } }.single()
        assertEquals(simulated.address, found.address)

        val pairing = await { settings.pair(found) }
        val code = (await { pairing.state.first { it is PairingState.ConfirmCode } } as PairingState.ConfirmCode).code
        assertEquals(simulated.displayedCode, code)
        simulated.pressOnReader(code)
        assertEquals(PairingState.Success, await { pairing.state.first { it is PairingState.Success || it is PairingState.Failed } })

        val paired = await { settings.pairedReaders().first { it.readers.isNotEmpty() } }.readers.single()
        assertEquals(simulated.serial, paired.serialNumber)
        await { settings.forget(paired) }
        await { settings.pairedReaders().first { it.readers.isEmpty() } }
    }

    /** Runs [block] off the main thread while the main looper, which the SDK posts to, is idled here. */
    private fun <T> await(block: suspend () -> T): T {
        val result = CompletableFuture.supplyAsync { runBlocking { withTimeout(20_000) { block() } } }
        while (!result.isDone) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        return result.join()
    }
}
