package com.torlatro.sdk.feature.cardreader.readers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.datadog.DatadogUtil
import com.torlatro.sdk.commons.Encryptor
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
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfoController
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.payment.offline.configuration.OfflineConfigurationStorage
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.NotificationFactory
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.features.Action
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.stubs.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.StandInBackend
import stubs.backend.environment
import stubs.reader.SimulatedReader

/**
 * The SDK configured against [backend] and signed in with a connection token, the reader layer
 * joined to it as CardReaderFeature joins it (ReadersManager.create, UpdateNotificationManager) and
 * started with the SDK. The merchant has the [card] settings (by default: model-2 and model-3 readers).
 */
internal class ReaderJobs(
    val backend: StandInBackend,
    card: StandInBackend.CardSettings = StandInBackend.CardSettings(models = listOf("DATECS_DEVICE_2", "DATECS_DEVICE_3")),
) {
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var readersManager: ReadersManager
    lateinit var notifications: UpdateNotificationManager
    lateinit var storage: Storage

    private val feature = object : FeatureConf {
        override val ID = "readers"
        override fun setup(register: Register) {}
        override fun internalInit(
            appContext: Context, accessTokenProvider: ServiceProvider, merchantConfiguration: MerchantConfig, authStateProvider: AuthStateProvider,
            locationInfoState: LocationInfoController, analytics: Analytics, appInfo: AppInfo, debugEnabled: Boolean, analyticsWhileRoaming: Boolean,
            external: ExternalConfig?, globalContext: TorlatroGlobalContext.Initializer, uatMode: Boolean, environment: Environment,
        ) {
            val store = TorlatroSDKImpl.store
            storage = Storage.create(appContext, appInfo.deviceId)
            readersManager = ReadersManager.create(
                context = appContext,
                bluetooth = Bluetooth.create(appContext),
                networkModule = store.fetch(NetworkModule.TYPE) as NetworkModule,
                appInfo = appInfo,
                merchantConfig = merchantConfiguration,
                authStateProvider = authStateProvider,
                analytics = analytics,
                translations = Translations.create(appContext, merchantConfiguration.userConfigState),
                locationInfo = locationInfoState,
                offlineConfigurationStorage = OfflineConfigurationStorage.create(appContext),
                isUatMode = uatMode,
                wiredDirectPair = true,
                encryptor = store.fetch(Encryptor.TYPE) as Encryptor,
                environment = environment,
                datadogUtil = store.fetch(DatadogUtil.TYPE) as DatadogUtil,
            )
            notifications = UpdateNotificationManager(appContext, readersManager, NotificationFactory.create(appContext))
            globalContext.single(KeyTag(UpdateNotificationManager::class.java)) { _, _ -> notifications }
        }
        override fun start() = readersManager.action(ReadersManager.Action.Start)
        override fun stop() = readersManager.action(ReadersManager.Action.Stop)
        override fun headlessApi(action: Action) = throw UnsupportedOperationException()
        override fun screen(action: Action) = throw UnsupportedOperationException()
        override fun isActionValid(action: Action) = false
        override fun requirements(action: Action) = emptyList<com.torlatro.sdk.core.permission.Prerequisite>()
    }

    init {
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        backend.addAccount(StandInBackend.Account("merchant", card = card)).documents.put("v1/experiments", """{"experiments":[]}""")
        val token = backend.issueToken("merchant")
        TorlatroSDK.configure(config(context) {
            customAuth { tokenProvider = object : ConnectionTokenProviderSuspending {
                override suspend fun provideTokens() = ConnectionTokenProviderResult.Success(ConnectionOAuthToken(token))
            } }
            addFeature(feature)
        }.apply { backendEnvironment = backend.environment("") })
    }

    /** Starts the SDK with [paired] readers stored as paired over Bluetooth with their keys, once the merchant is signed in. */
    fun start(vararg paired: SimulatedReader) {
        paired.forEach {
            storage.encryptionKeys.add(it.address, it.key!!)
            storage.readers.replace(it.address, CardReaderInfo(ReaderModel.DatecsV3, it.serial.takeLast(4), ReaderColor.White, it.serial,
                ReaderCapabilities(true, true, true, false, false), ReaderSoftwareInfo(it.softwareVersionCode, "", it.firmwareVersion)))
        }
        TorlatroSDKImpl.start()
        await { readersManager.state.value.takeIf { it is ReadersManager.State.Empty || it is ReadersManager.State.HasReaders } }
    }

    /** The paired reader's state, while there is one. */
    val reader get() = (readersManager.state.value as? ReadersManager.State.HasReaders)?.readers?.singleOrNull()

    /** The device gets a network with internet access (it has none at first). */
    fun online() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
    }

    fun <T> await(seconds: Int = 20, value: () -> T?): T {
        repeat(seconds * 20) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
