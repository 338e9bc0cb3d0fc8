/*
 * Configures the SDK for browser sign-in with a client id and a redirect URL, then signs in
 * directly with a refresh token that the local backend maps to merchant-2. After waiting for
 * LoggedIn, it checks the merchant's id, country and currency on the auth info and the isLoggedIn
 * flag, then signs out and waits for LoggedOut. await idles the main looper between polls, because
 * the states are observed there.
 */
package com.torlatro.sdk

import android.app.Application
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.core.auth.User
import com.torlatro.sdk.core.user.CountryCode
import com.torlatro.sdk.core.user.CurrencyCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Sign-in with a token the host app holds, in the browser sign-in mode the app configures: the
 * auth state reaches LoggedIn with the merchant's info, and logout goes back to LoggedOut.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenLoginSdkTest {

    @Test
    fun tokenLoginSignsInWithTheUsersInfoAndLogoutSignsOut(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        // The plain Application does no start-up of its own, so WorkManager is initialized here.
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        // The account gives country and currency as strings; the auth info must expose them as
        // CountryCode.DE and CurrencyCode.EUR.
        backend.addAccount(StandInBackend.Account("merchant-2", country = "DE", currency = "EUR"))
        // login below passes refresh-1, which this map binds to merchant-2.
        backend.refreshTokens["refresh-1"] = StandInBackend.Session("merchant-2")
        TorlatroSDK.configure(config(context) {
            auth {
                clientId = "telnoro-pos"
                redirectUrl = "telnoropos://oauth"
            }
        }.apply { backendEnvironment = backend.environment("telnoro-pos") })

        // login returns before sign-in completes, so the outcome is observed through authState.
        TorlatroSDK.login("refresh-1")

        val info = await { (TorlatroSDK.authState.value as? User.AuthState.LoggedIn)?.info }
        assertEquals("merchant-2", info.uuid)
        assertEquals(CountryCode.DE, info.countryId)
        assertEquals(CurrencyCode.EUR, info.currency)
        assertTrue(TorlatroSDK.isLoggedIn)
        var loggedOut: Boolean? = null
        // Only isSuccess is recorded. A failed logout still yields a non-null false, which ends
        // the first wait, so the LoggedOut wait after it is what confirms the sign-out.
        TorlatroSDK.logout { loggedOut = it.isSuccess }
        await { loggedOut }
        await { TorlatroSDK.authState.value as? User.AuthState.LoggedOut }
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
