package com.torlatro.sdk.feature.cardreader.readers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.config
import com.torlatro.sdk.core.auth.ConnectionOAuthToken
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.storage.Storage
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationManager
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.stubs.AndroidKeyStoreStandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.backend.StandInBackend
import stubs.backend.environment
import stubs.reader.SimulatedReader

/**
 * The SDK configured against [backend] and signed in with a connection token, with the card reader
 * feature (CardReaderFeature) added and started with the SDK: the readers, storage and update
 * notifications are the ones it built. The merchant has the [card] settings (by default: model-2 and
 * model-3 readers).
 */
internal class ReaderJobs(
    val backend: StandInBackend,
    card: StandInBackend.CardSettings = StandInBackend.CardSettings(models = listOf("DATECS_DEVICE_2", "DATECS_DEVICE_3")),
) {
    val context: Context = RuntimeEnvironment.getApplication()

    /** The feature's readers: their pairing, transactions and state (readersManagerState). */
    val readersManager: CardReaderFeature get() = CardReaderFeature
    val notifications: UpdateNotificationManager get() = TorlatroGlobalContext[KeyTag(UpdateNotificationManager::class.java)]
    val storage: Storage get() = Storage.storage!!

    init {
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        backend.addAccount(StandInBackend.Account("merchant", card = card)).documents.put("v1/experiments", """{"experiments":[]}""")
        val token = backend.issueToken("merchant")
        TorlatroSDK.configure(config(context) {
            customAuth { tokenProvider = object : ConnectionTokenProviderSuspending {
                override suspend fun provideTokens() = ConnectionTokenProviderResult.Success(ConnectionOAuthToken(token))
            } }
            addFeature(CardReaderFeature.Configuration)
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
        await { readersManager.readersManagerState.value.takeIf { it is ReadersManager.State.Empty || it is ReadersManager.State.HasReaders } }
    }

    /** The paired reader's state, while there is one. */
    val reader get() = (readersManager.readersManagerState.value as? ReadersManager.State.HasReaders)?.readers?.singleOrNull()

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
