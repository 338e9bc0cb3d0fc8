package com.torlatro.sdk.core.auth

import android.content.Context
import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.warn
import com.zalsavel.android.auth.AuthState
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Tokens from the host app's [provider], kept encrypted in [storage] per scope. Signing in asks the
 * provider (or takes the token given); while signed in, an expired token is asked for again, and
 * the refresher renews the payment token a minute before it expires. A token with no expiry is
 * kept until sign-out.
 */
internal class AuthModuleImpl(
    context: Context,
    private val clientId: String,
    private val provider: TokenProvider,
    private val scopeProvider: ScopeProvider,
    private val storage: SecureStorage,
) : AuthModule, Loggable {

    override val logTag = "AuthModule"

    override val authState: MutableState<AuthState?> = MutableState.create(AuthState.INITIALIZING)

    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true }
    private val tokens = mutableMapOf<Scope, OAuthTokens>()
    private var refresher: Job? = null

    init {
        val signedIn = storage.has(key(Scope.Payment))
        authState.update { if (signedIn) AuthState.LOGGED_IN else AuthState.LOGGED_OUT }
    }

    override suspend fun getAccessToken(scope: Scope, forceRefresh: Boolean): OAuthTokens? = mutex.withLock {
        if (authState.value != AuthState.LOGGED_IN) return@withLock null
        val held = if (forceRefresh) null else tokens[scope] ?: load(scope)
        if (held != null && !held.isExpired()) return@withLock held
        runCatching { request(scope, forceRefresh) }
            .onFailure { warn("Token provider failed", it) }
            .getOrNull()
            ?.also { store(scope, it) }
    }

    override suspend fun login(token: String?): Boolean = mutex.withLock {
        authState.update { AuthState.LOGGING_IN }
        val result = runCatching { token?.let { OAuthTokens(it, null, 0L) } ?: request(Scope.Payment, false) }
            .onFailure { warn("Token provider failed", it) }
            .getOrNull()
            ?.takeIf { !it.accessToken.isNullOrBlank() }
        result?.let { store(Scope.Payment, it) }
        authState.update { if (result != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT }
        result != null
    }

    override suspend fun logout() = mutex.withLock {
        authState.update { AuthState.LOGGING_OUT }
        tokens.clear()
        Scope.values().forEach { storage.remove(key(it)) }
        authState.update { AuthState.LOGGED_OUT }
        Unit
    }

    /**
     * Starts renewing the payment token before it expires, on the SDK's network stack.
     */
    fun initialRefreshers(client: OkHttpClient, serviceProvider: ServiceProvider) {
        refresher?.cancel()
        refresher = TorlatroScope.sdk.launch {
            while (true) {
                val held = mutex.withLock { tokens[Scope.Payment] }
                val wait = held?.takeIf { it.expiresInSeconds > 0 }
                    ?.let { it.receivedAtMs + (it.expiresInSeconds - REFRESH_MARGIN_SECONDS) * 1000 - System.currentTimeMillis() }
                if (wait != null && wait <= 0) {
                    getAccessToken(Scope.Payment, true)
                    delay(RETRY_MS)
                } else {
                    delay(wait ?: IDLE_CHECK_MS)
                }
            }
        }
    }

    private suspend fun request(scope: Scope, isRetry: Boolean): OAuthTokens {
        val scopes = scopeProvider.scopes(scope)
        return when (provider) {
            is TokenProviderSuspending -> provider.provideTokens(scopes)
            is PayPalUatTokenProviderSuspending -> provider.provideTokens(scopes, isRetry).toOAuthTokens()
            is PayPalUatTokenProviderAsync -> suspendCancellableCoroutine { cont ->
                provider.provideTokens(scopes, isRetry) { cont.resume(it.toOAuthTokens()) }
            }
            else -> throw IllegalStateException("Token provider ${provider.javaClass.simpleName} for $clientId cannot give tokens")
        }
    }

    private suspend fun load(scope: Scope): OAuthTokens? =
        storage.get(key(scope))?.let { runCatching { json.decodeFromString<OAuthTokens>(it) }.getOrNull() }
            ?.also { tokens[scope] = it }

    private suspend fun store(scope: Scope, value: OAuthTokens) {
        tokens[scope] = value
        storage.save(key(scope), json.encodeToString(value))
    }

    private fun OAuthTokens.isExpired() =
        expiresInSeconds > 0 && System.currentTimeMillis() >= receivedAtMs + expiresInSeconds * 1000

    private fun PayPalUatOAuthTokens.toOAuthTokens() = OAuthTokens(accessToken, null, expiresInSeconds)

    private fun key(scope: Scope) = "auth_module_tokens_$scope"

    private companion object {
        const val REFRESH_MARGIN_SECONDS = 60
        const val IDLE_CHECK_MS = 60_000L
        const val RETRY_MS = 10_000L
    }
}
