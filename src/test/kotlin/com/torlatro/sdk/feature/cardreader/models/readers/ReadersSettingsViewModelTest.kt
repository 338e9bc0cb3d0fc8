package com.torlatro.sdk.feature.cardreader.models.readers

import android.content.Context
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.config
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
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.State
import com.torlatro.sdk.feature.cardreader.models.readers.ReadersSettingsViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.stubs.AndroidKeyStoreStandIn
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StandInBackend
import stubs.backend.environment
import stubs.reader.SimulatedReader
import stubs.reader.plugIn

/**
 * The reader settings model over the SDK's own pairing wiring (ReadersManager.create, as the card
 * reader feature builds it) against the stand-in backend and a simulated model-3 reader.
 */
@RunWith(RobolectricTestRunner::class)
class ReadersSettingsViewModelTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var readersManager: ReadersManager

    private val feature = object : FeatureConf {
        override val ID = "readers"
        override fun setup(register: Register) {}
        override fun internalInit(
            appContext: Context, accessTokenProvider: ServiceProvider, merchantConfiguration: MerchantConfig, authStateProvider: AuthStateProvider,
            locationInfoState: LocationInfoController, analytics: Analytics, appInfo: AppInfo, debugEnabled: Boolean, analyticsWhileRoaming: Boolean,
            external: ExternalConfig?, globalContext: TorlatroGlobalContext.Initializer, uatMode: Boolean, environment: Environment,
        ) {
            val store = TorlatroSDKImpl.store
            readersManager = ReadersManager.create(
                appContext, Bluetooth.create(appContext), store.fetch(NetworkModule.TYPE) as NetworkModule, appInfo, merchantConfiguration,
                authStateProvider, analytics, Translations.create(appContext, merchantConfiguration.userConfigState), locationInfoState,
                OfflineConfigurationStorage.create(appContext), uatMode, true, store.fetch(Encryptor.TYPE) as Encryptor, environment,
                store.fetch(DatadogUtil.TYPE) as DatadogUtil,
            )
        }
        override fun start() = readersManager.action(ReadersManager.Action.Start)
        override fun stop() = readersManager.action(ReadersManager.Action.Stop)
        override fun headlessApi(action: Action) = throw UnsupportedOperationException()
        override fun screen(action: Action) = throw UnsupportedOperationException()
        override fun isActionValid(action: Action) = false
        override fun requirements(action: Action) = emptyList<Prerequisite>()
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(400) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private inline fun <reified T : State> ReadersSettingsViewModel.await(crossinline done: (T) -> Boolean = { true }): T =
        waitFor { (state.value as? T)?.takeIf(done) }

    @Test
    fun `no reader paired, the only model is scanned, the reader bonded, listed, selected and forgotten`(): Unit = StandInBackend().use { backend ->
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        backend.addAccount(StandInBackend.Account("merchant")).documents.apply {
            put("v1/experiments", """{"experiments":[]}""")
            put("v1/card_reader", """{"enabled":true,"currency":"USD","offline":{},"gratuity":null,"reader_provisioning":{"available":["DATECS_DEVICE_3"]}}""")
        }
        val token = backend.issueToken("merchant")
        TorlatroSDK.configure(config(context) {
            customAuth { tokenProvider = object : ConnectionTokenProviderSuspending {
                override suspend fun provideTokens() = ConnectionTokenProviderResult.Success(ConnectionOAuthToken(token))
            } }
            addFeature(feature)
        }.apply { backendEnvironment = backend.environment("") })
        TorlatroSDKImpl.start()
        waitFor { readersManager.state.value.takeIf { it is ReadersManager.State.Empty } }
        val reader = SimulatedReader().apply { plugIn() }

        val model = ReadersSettingsViewModel(readersManager.pairingManager, EventsLoop.main)
        model.intent(ViewIntent.Start(null))
        // The merchant may use one model only, so the wizard skips the model choice.
        val scanning = model.await<State.Scanning> { it.devices.isNotEmpty() }
        model.intent(ViewIntent.BondDevice(scanning.devices.single().address))
        val code = model.await<State.ConfirmCode>().code
        assertEquals("%06d".format(reader.displayedCode), code)
        model.intent(ViewIntent.ConfirmCode)
        model.await<State.ConfirmCodeOnReader>()
        reader.pressOnReader(code.toInt())
        assertEquals(reader.serial, model.await<State.BondSuccess>().info.serial)

        model.intent(ViewIntent.Continue)
        val paired = model.await<State.Readers> { it.readers.isNotEmpty() }
        assertEquals(listOf(reader.address), paired.readers.map { it.tag })
        model.intent(ViewIntent.SelectReader(reader.address))
        assertEquals(reader.serial, model.await<State.ReaderSelected>().reader.info.serial)
        model.intent(ViewIntent.Return)
        model.await<State.Readers>()
        model.intent(ViewIntent.ForgetReader(reader.address))
        // With no reader left the wizard offers to pair one again.
        model.await<State.Scanning>()
    }
}
