/*
 * Runs one sign-in and sign-out cycle of the SDK, configured with a custom token provider, against
 * a local backend holding one merchant with experiments and card reader documents. The test drives
 * the SDK's lifecycle object by hand with ON_START and ON_STOP events. Its await helper idles the
 * main looper until a value appears. The steps must stay in this order: the user module is checked
 * while started, then stopped before logout so that its user id outlives the logout until the next
 * ON_START.
 */
package com.torlatro.sdk

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.core.auth.ConnectionOAuthToken
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.TokenRetrievalException
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.core.user.userconfig.SimplifiedUserConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.backend.StandInBackend
import stubs.backend.environment

/**
 * The SDK configured with a connection token, as a host app does: the account is looked up with
 * the token, its user config filled, and cleared again on logout; the lifecycle starts and stops
 * the modules that follow it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ConnectionTokenSdkTest {

    @Test
    fun configureSignsInFillsUserConfigAndLogoutClearsIt(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        // WorkManager is initialized by hand with a default configuration, because the plain
        // Application set in @Config does none of the app's own start-up.
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        backend.addAccount(StandInBackend.Account("merchant-1")).documents.apply {
            put("v1/experiments", """{"experiments":["fast-checkout"]}""")
            // The experiments document is the source of the fast-checkout set that the user config
            // is later compared against.
            put("v1/card_reader", """{"enabled":true,"currency":"EUR","offline":{},"gratuity":{"max_percentage":25}}""")
        }
        // token is a var so that the provider can be switched to failing later: once it is null,
        // every provideTokens call returns a Failure.
        var token: String? = backend.issueToken("merchant-1")
        val provider = object : ConnectionTokenProviderSuspending {
            override suspend fun provideTokens() = token?.let { ConnectionTokenProviderResult.Success(ConnectionOAuthToken(it)) }
                ?: ConnectionTokenProviderResult.Failure(TokenRetrievalException("signed out"))
        }
        // The backend environment is set on the built config, so the SDK talks to the local
        // server.
        TorlatroSDK.configure(config(context) { customAuth { tokenProvider = provider } }.apply {
            backendEnvironment = backend.environment("")
        })
        assertTrue(TorlatroSDK.isInitialized())
        val lifecycle = TorlatroSDKLifecycle(0)

        // The auth state is awaited only after this ON_START event.
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        val state = await { TorlatroSDK.authState.value as? User.AuthState.LoggedIn }
        assertEquals("merchant-1", state.info.uuid)
        val config = TorlatroSDKImpl.store.fetch(MerchantConfig.TYPE) as MerchantConfig
        assertEquals(setOf("fast-checkout"), (config.userConfigState.value as SimplifiedUserConfig).experiments)
        val userModule = TorlatroSDKImpl.store.fetch(UserModule.TYPE) as UserModule
        assertEquals("merchant-1", userModule.userID)
        // Both the service URL lookup and the account request must have carried the issued token
        // as their bearer.
        assertTrue(backend.received.any { it.path == "/serviceurls" && it.bearer == token })
        assertTrue(backend.received.any { it.path == "/v1/account" && it.bearer == token })

        // Idling the main looper lets the stop take effect before the token is cleared and logout
        // starts.
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_STOP)
        ShadowLooper.idleMainLooper()
        // From here on, the provider returns Failure.
        token = null
        var loggedOut: Boolean? = null
        // getOrThrow rethrows a failed Result instead of recording it, so only a successful logout
        // sets loggedOut.
        TorlatroSDK.logout { loggedOut = it.getOrThrow() }
        await { loggedOut }
        await { TorlatroSDK.authState.value as? User.AuthState.LoggedOut }
        // The config's user state is cleared even while stopped, unlike the user module below.
        assertNull(config.userConfigState.value)
        // Stopped, the user module no longer follows the config.
        assertEquals("merchant-1", userModule.userID)
        // After a new start the user module follows the cleared config, so its id becomes null.
        lifecycle.onStateChanged(ProcessLifecycleOwner.get(), Lifecycle.Event.ON_START)
        assertNull(userModule.userID)
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, idling the main looper
     * before each check, and returns the first non-null value.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
