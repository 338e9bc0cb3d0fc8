package com.torlatro.sdk

import android.app.Application
import androidx.work.Configuration as WorkConfiguration
import androidx.work.WorkManager
import com.torlatro.sdk.core.auth.User
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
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
 * Sign-in with a token in the browser sign-in mode, then out again before the main thread has run:
 * the auth state the app sees ends LoggedOut. (A test class of its own: the SDK is configured once
 * per process.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenLogoutSdkTest {

    @Test
    fun aLogoutRightAfterALoginLeavesTheAuthStateLoggedOut(): Unit = StandInBackend().use { backend ->
        val context = RuntimeEnvironment.getApplication()
        WorkManager.initialize(context, WorkConfiguration.Builder().build())
        backend.addAccount(StandInBackend.Account("merchant-2"))
        backend.refreshTokens["refresh-1"] = StandInBackend.Session("merchant-2")
        backend.refreshTokens["refresh-2"] = StandInBackend.Session("merchant-2")
        TorlatroSDK.configure(config(context) {
            auth {
                clientId = "telnoro-pos"
                redirectUrl = "telnoropos://oauth"
            }
        }.apply { backendEnvironment = backend.environment("telnoro-pos") })
        // Signed in and out once, the main thread running: the app sees LoggedOut.
        TorlatroSDK.login("refresh-1")
        await { TorlatroSDK.authState.value as? User.AuthState.LoggedIn }
        TorlatroSDK.logout()
        await { TorlatroSDK.authState.value as? User.AuthState.LoggedOut }

        // Signed in again and out at once; the sign-in's executor runs both while the main thread
        // does not run, so every state reaches the main thread afterwards.
        val loggedOut = CompletableFuture<Result<Boolean>>()
        TorlatroSDK.login("refresh-2")
        TorlatroSDK.logout { loggedOut.complete(it) }
        assertEquals(true, loggedOut.get(20, TimeUnit.SECONDS).getOrNull())
        ShadowLooper.idleMainLooper()
        assertEquals(User.AuthState.LoggedOut, TorlatroSDK.authState.value)
        assertFalse(TorlatroSDK.isLoggedIn)
        // refresh-2 was used to sign in, and the refresh token it got was revoked on logout.
        assertTrue(backend.refreshTokens.isEmpty())
    }

    private fun <T> await(value: () -> T?): T {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
