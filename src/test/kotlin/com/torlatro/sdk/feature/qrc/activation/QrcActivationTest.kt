package com.torlatro.sdk.feature.qrc.activation

import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.network.NetworkModuleImpl
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.core.user.OrganizationSettings
import com.torlatro.sdk.core.user.PayPalQrcSettings
import com.torlatro.sdk.core.user.userconfig.OrganizationData
import com.torlatro.sdk.core.user.userconfig.TerminalSettings
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.storage.ActivationStorage
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.StandInBackend
import stubs.backend.StandInQrc

@RunWith(RobolectricTestRunner::class)
class QrcActivationTest {

    /**
     * A single storage is shared by every module built in a test, which is how a toggle set on one
     * module shows up in a newly built one.
     */
    private val storage = ActivationStorage(RuntimeEnvironment.getApplication())

    private fun config(features: Set<String>, checkout: Boolean?) = object : UserConfig, OrganizationData, TerminalSettings {
        override val userUUID = "user-1"
        override val currency = null
        override val organizationUUID = "org-1"
        // A null checkout leaves the organization without PayPal QRC settings, and the status then
        // stays Unknown. Otherwise the same flag fills both booleans after the first.
        override val organizationSettings = OrganizationSettings(null, null, checkout?.let { PayPalQrcSettings(true, it, it) }, null)
        override val terminalLocaleString = null
        override val features = features
        override val supportedReaders = null
    }

    /**
     * The first two arguments are longitude and then latitude: the activation body sent below
     * carries latitude 52.5 and longitude 13.4.
     */
    private fun module(type: QrcPaymentType, config: UserConfig?, location: LocationData? = LocationData(13.4, 52.5, 10.0)) =
        QrcActivationModule(type, config, storage, OkHttpClient(), object : LocationInfo {
            override val state = MutableState.create<LocationInfo.State>(LocationInfo.State.Enabled)
            override val cachedLocation = location
            override val lastKnown = location
            override fun prepareLocation() {}
        })

    /**
     * runBlocking collects until the flow completes, so the string lists every state emitted, in
     * order.
     */
    private fun states(flow: kotlinx.coroutines.flow.Flow<QrcActivationModule.ActivationState>) = runBlocking { flow.toList() }.toString()

    @Test
    fun activationIsSentToTheQrcServiceAndPolledUntilActivated() = StandInBackend().use { backend ->
        val token = backend.issueToken(backend.addAccount(StandInBackend.Account("org-1")).id)
        val qrc = StandInQrc(backend).apply { features["org-1"] = setOf("paypal") }
        val client = OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }.build()
        val network = NetworkModuleImpl(client, null, object : ServiceProvider {
            override suspend fun accessToken() = token
            // Only the Qrc service has an address; asking for any other service fails the test
            // with that service's name.
            override suspend fun url(service: Service) = backend.url.takeIf { service == Service.Qrc } ?: error("$service")
            override suspend fun reportUnhealthyUrl(url: String) {}
        })
        // The module built in module() is given no network module, so this global registration is
        // the network it uses.
        TorlatroGlobalContext.initialize().single(KeyTag(NetworkModule::class.java)) { _, _ -> network }
        val enabled = config(setOf("PAYPAL_QRC", "VENMO_QRC"), checkout = false)

        // Two RETRY polls, then ACTIVATED; the organization is enabled locally until switched off.
        assertEquals("[Activating, Activating, Activating, Activating, Activated(true)]", states(module(QrcPaymentType.PayPal, enabled).activate()))
        assertEquals(setOf("org-1/paypal"), qrc.activated)
        // The activation request body is JSON holding the default location's coordinates.
        val sent = JSONObject(backend.received.first { it.path == "/qrc/paypal/activation" }.body)
        assertEquals(listOf(52.5, 13.4), listOf(sent.getDouble("latitude"), sent.getDouble("longitude")))
        // The service turns down a wallet the organization may not take; no location, no call.
        val failed = runBlocking { module(QrcPaymentType.Venmo, enabled).activate().toList() }.last() as QrcActivationModule.ActivationState.ActivationFailed
        assertEquals(QrcActivationFailureReason.FeatureNotEnabled, failed.reason)
        val noLocation = runBlocking { module(QrcPaymentType.PayPal, enabled, location = null).activate().toList() }.last()
        assertEquals(QrcActivationFailureReason.LocationFetchFailed, (noLocation as QrcActivationModule.ActivationState.ActivationFailed).reason)
        // Only the PayPal and Venmo attempts reached the backend; the attempt without a location
        // sent nothing.
        assertEquals(2, backend.received.count { it.path.endsWith("/activation") })
    }

    @Test
    fun statusFollowsTheUserConfigAndTheLocalToggle() {
        // With no config, both the first and the final state are Unknown.
        assertEquals("[Unknown, Unknown]", states(module(QrcPaymentType.PayPal, null).checkActivation()))
        // A config without PAYPAL_QRC gives FeatureNotEnabled. With the feature but checkout
        // false, the status is NotActivated. With no QRC settings at all, it stays Unknown.
        assertEquals("[Unknown, FeatureNotEnabled]", states(module(QrcPaymentType.PayPal, config(setOf("VENMO_QRC"), true)).checkActivation()))
        assertEquals("[Unknown, NotActivated]", states(module(QrcPaymentType.PayPal, config(setOf("PAYPAL_QRC"), false)).checkActivation()))
        assertEquals("[Unknown, Unknown]", states(module(QrcPaymentType.PayPal, config(setOf("PAYPAL_QRC"), null)).checkActivation()))
        val active = module(QrcPaymentType.PayPal, config(setOf("PAYPAL_QRC"), true))
        assertEquals("[Unknown, Activated(true)]", states(active.checkActivation()))
        // toggleEnabled answers at once with the new state.
        assertEquals("Activated(false)", active.toggleEnabled(false).toString())
        // A new module over the same storage still reads the switched-off toggle.
        assertEquals("[Unknown, Activated(false)]", states(module(QrcPaymentType.PayPal, config(setOf("PAYPAL_QRC"), true)).checkActivation()))
        // Without a config the toggle is not applied and the state is Unknown.
        assertEquals("Unknown", module(QrcPaymentType.PayPal, null).toggleEnabled(true).toString())
    }
}
