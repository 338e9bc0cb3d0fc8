/*
 * Runs TorlatroAuth's browser sign-in, token refresh and logout against StandInBackend, with the
 * test playing the browser. signIn() starts the login, takes the authorize address from the VIEW
 * intent the activity started, requests it without following redirects, and hands the 302 Location
 * to AuthRedirectActivity. It then waits for the login callback on a future. Auth states are
 * recorded through the listener registered after init.
 */
package com.zalsavel.android.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.auth.storage.AndroidKeystoreCryptoManager
import com.zalsavel.android.auth.storage.EncryptedTokenStorage
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.StandInBackend
import stubs.backend.environment

/**
 * The browser sign-in against the stand-in sign-in service, the test playing the browser: it opens
 * the authorize address the app started, and hands the redirect to the app's redirect activity.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserLoginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandInBackend()
    /**
     * Every auth state update is appended in the order it arrives.
     */
    private val states = mutableListOf<AuthState>()

    @Test
    fun browserLoginStoresTokensEncryptedRefreshesAndLogsOut() = backend.use {
        backend.addAccount(StandInBackend.Account("a1"))
        TorlatroAuth.init(
            TorlatroAuth.Configuration.builder().setContext(app).setAppName("pos")
                .setRedirectUrl("telnoropos://oauth").setBackendEnvironment(backend.environment("telnoro-pos")).build()
        )
        val auth = TorlatroAuth.instance
        auth.registerAuthStateUpdateListener { states += it }

        val data = (signIn(auth) as Success).value
        // One sign-in produces exactly two updates.
        assertEquals(listOf(AuthState.LOGGING_IN, AuthState.LOGGED_IN), states)
        // The backend maps each issued access token to its account id.
        assertEquals("a1", backend.accessTokens[data.tokens.accessToken])
        assertEquals("a1", data.userConfig.userInfo.userUUID)
        val stored = app.getSharedPreferences("zalsavel_auth_tokens", Context.MODE_PRIVATE).all.values.joinToString()
        // Neither token may appear in plain text among the stored preference values.
        assertFalse(stored.contains(data.tokens.accessToken!!) || stored.contains(data.tokens.refreshToken!!))
        // A new storage with its own crypto manager decrypts what auth saved and returns the same
        // access token.
        assertEquals(data.tokens.accessToken, EncryptedTokenStorage(app, AndroidKeystoreCryptoManager()).load()?.accessToken)

        val refreshed = (auth.refreshAccessToken() as Success).value
        assertNotEquals(data.tokens.accessToken, refreshed.accessToken)
        // A refresh rotates the refresh token: the backend no longer knows the old one.
        assertFalse(backend.refreshTokens.containsKey(data.tokens.refreshToken))
        assertEquals(refreshed.accessToken, auth.getAccessTokenOrNull(arrayOf("payments")))
        // A refresh answer without a new refresh token keeps the current one.
        val grant = backend.routes.put("POST /token") { StandInBackend.Reply(200, """{"access_token":"${backend.issueToken("a1")}","token_type":"Bearer","expires_in":3600}""") }!!
        assertTrue(auth.refreshAccessToken() is Success)
        backend.routes["POST /token"] = grant
        assertEquals(refreshed.refreshToken, auth.getRefreshTokenOrNull())

        assertEquals(Success(Unit), auth.logout())
        assertFalse(auth.isLoggedIn())
        // Logout revokes the refresh token at the backend, leaving none.
        assertTrue(backend.refreshTokens.isEmpty())
        assertEquals(AuthState.LOGGED_OUT, states.last())

        // A redirect whose code is exchanged with another verifier than the one challenged is refused.
        val refused = signIn(auth) { key -> app.getSharedPreferences("zalsavel_auth_pkce", Context.MODE_PRIVATE).edit().putString(key, "x".repeat(43)).commit() }
        assertTrue(refused is Failure)
        assertFalse(auth.isLoggedIn())
        assertEquals(AuthState.LOGGED_OUT, states.last())
    }

    private fun signIn(auth: TorlatroAuth, beforeRedirect: (String) -> Unit = {}): Result<AuthData, Throwable> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val result = CompletableFuture<Result<AuthData, Throwable>>()
        // prepare gives auth the activity from which it starts the browser intent read below.
        auth.prepare(BrowserAuthTaskSpec(activity))
        auth.login(LoginSpec(listOf("payments"))) { result.complete(it) }

        val authorize = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, authorize.action)
        val browser = URL(authorize.dataString).openConnection() as HttpURLConnection
        // The redirect is not followed, so its Location, which carries the code and state, can be
        // read and handed to the app.
        browser.instanceFollowRedirects = false
        assertEquals(302, browser.responseCode)
        val redirect = Uri.parse(browser.getHeaderField("Location"))
        // The state query parameter is the key the hook receives.
        beforeRedirect(redirect.getQueryParameter("state")!!)
        Robolectric.buildActivity(AuthRedirectActivity::class.java, Intent(Intent.ACTION_VIEW, redirect)).setup()
        // Waits up to 20 seconds for the callback; a timeout throws and fails the test.
        return result.get(20, TimeUnit.SECONDS)
    }
}
