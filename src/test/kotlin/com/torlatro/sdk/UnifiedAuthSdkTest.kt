/*
 * Configures the SDK with a UnifiedAuthConfig built from an in-test AuthConfiguration, then calls
 * all three login overloads and checks that the auth state stays LoggedOut. The configuration's
 * dependencies are fixed: a user config repository whose state is null, an OkHttp client, a
 * service provider with no access token, and an authentication state of LoggedOut. Nothing in the
 * test ever changes them, so any move to LoggedIn could only come from the login calls.
 */
package com.torlatro.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.core.auth.Environment
import com.torlatro.sdk.core.auth.Production
import com.torlatro.sdk.core.auth.ServiceProvider
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.auth.merchant.Authentication
import com.torlatro.sdk.core.auth.merchant.UserConfigRepository
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.meta.AppInfo
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The SDK configured with a unified auth, which the host app hands in and which signs in and out
 * itself: the SDK's own sign-in calls do nothing. (A test class of its own: the SDK is configured
 * once per process.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnifiedAuthSdkTest {

    /** A host app's unified auth, nobody signed in. */
    private val unifiedAuth = object : AuthConfiguration {
        // Production is only reported as the environment; service URLs come from the service
        // provider below.
        override val environment: Environment = Production

        // The SDK's okHttpConfigurator is applied to the builder, so the client keeps whatever
        // setup the SDK passes in.
        override fun createDependencies(context: Context, appInfo: AppInfo, debuggable: Boolean, okHttpConfigurator: (OkHttpClient.Builder) -> Unit) =
            AuthDependencies(
                userConfigRepository = object : UserConfigRepository {
                    // The user config starts null, and nothing here sets it.
                    override val state = MutableStateFlow<UserConfig?>(null)
                    override suspend fun logout() = Unit
                },
                okHttpClient = OkHttpClient.Builder().also(okHttpConfigurator).build(),
                serviceProvider = object : ServiceProvider {
                    // The provider never has an access token to offer.
                    override suspend fun accessToken(): String? = null
                    override suspend fun url(service: Service) = "http://127.0.0.1:9/${service.key}"
                    override suspend fun reportUnhealthyUrl(url: String) = Unit
                },
                authenticationState = MutableStateFlow(Authentication.LoggedOut()),
            )
    }

    @Test
    fun loginUnderUnifiedAuthDoesNothing() {
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        // An empty builder block is used, then authConfig is replaced with the unified auth, so
        // neither custom-token nor browser auth is configured.
        TorlatroSDK.configure(config(context) {}.apply { authConfig = UnifiedAuthConfig(unifiedAuth) })
        // The initial LoggedOut is awaited first, so the final check compares against a state that
        // has already been set, not one still unset.
        await { TorlatroSDK.authState.value as? User.AuthState.LoggedOut }
        // A set-up activity is built for the two overloads that take one.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Three overloads are tried: a refresh token, an activity, and an activity with further
        // arguments.
        TorlatroSDK.login("refresh-1")
        TorlatroSDK.login(activity)
        TorlatroSDK.login(activity, null, "merchant-1")
        // Idling runs any work these calls posted to the main looper before the state is read.
        ShadowLooper.idleMainLooper()
        assertEquals(User.AuthState.LoggedOut, TorlatroSDK.authState.value)
        assertFalse(TorlatroSDK.isLoggedIn)
    }

    /**
     * Polls up to 200 times, 50 ms apart, idling the main looper before each check.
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
