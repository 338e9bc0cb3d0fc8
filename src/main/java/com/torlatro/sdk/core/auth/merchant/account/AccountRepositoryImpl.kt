/*
 * Keeps a merchant access token in a state flow by fetching it from a token provider, validating
 * it, and recording the account id in secure storage so that account switches can be signalled.
 * start launches a collector that runs an update under the mutex whenever the state is NoToken or
 * UpdateFailed, and it waits ten seconds before retrying after a failure. Public calls first wait
 * until the state leaves NoToken, then read the token or run their work under the same mutex, so
 * updates, invalidation and logout are serialized. A provider result that failed validation for
 * any reason other than a remote rejection is cached and reused on the next attempt.
 */
package com.torlatro.sdk.core.auth.merchant.account

import com.torlatro.sdk.commons.SecureStorage
import com.torlatro.sdk.core.auth.AuthAnalyticsReporter
import com.torlatro.sdk.core.auth.ConnectionTokenProviderResult
import com.torlatro.sdk.core.auth.ConnectionTokenProviderSuspending
import com.torlatro.sdk.core.auth.merchant.account.TokenState.NoToken
import com.torlatro.sdk.core.auth.merchant.account.TokenState.UpdateFailed
import com.torlatro.sdk.core.auth.merchant.account.TokenState.Valid
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.TokenValidator
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.ValidateResult
import com.torlatro.sdk.core.auth.merchant.account.tokenvalidator.ValidateResult.Success
import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.io.network.http.RequestResult
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The class delegates CoroutineScope to the given scope, so launch and async here start coroutines
 * in that scope rather than in the caller's.
 */
internal class AccountRepositoryImpl(
    scope: CoroutineScope,
    private val tokenProvider: ConnectionTokenProviderSuspending,
    internal val tokenValidator: TokenValidator,
    private val serviceUrlRepository: ServiceUrlRepository,
    private val secureStorage: SecureStorage
) : AccountRepository, CoroutineScope by scope, Loggable {
    companion object {
        private const val STORE_USER_ID_KEY = "account_repository_account_id"
    }

    private var authAnalyticsReporter: AuthAnalyticsReporter? = null

    override val logTag = "AccountRepository"
    override val tokenState = MutableStateFlow<TokenState>(TokenState.NoToken())
    /**
     * With capacity one and DROP_OLDEST, send never suspends, and several switches made before a
     * receiver reads collapse into one pending event.
     */
    override val accountSwitchEvents = Channel<Unit>(capacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * Provider result kept for a retry when its token could not be validated.
     */
    private var cachedProviderResult: ConnectionTokenProviderResult? = null
    /**
     * Kotlin's Mutex is not reentrant, so code that runs while holding it must not try to take it
     * again.
     */
    internal val mutex = Mutex()

    private fun retryUntilValidToken() = launch {
        // collectLatest cancels the handler for the previous state, so a pending ten-second delay
        // is dropped as soon as the state changes, for example when invalidateToken sets NoToken.
        tokenState.collectLatest { state ->
            when(state) {
                is Valid -> return@collectLatest
                is NoToken -> debug("Has no valid token, fetching new one")
                is UpdateFailed -> (10.seconds).also {
                    debug("Token update has failed, retrying in $it")
                    delay(it)
                }
            }
            mutex.withLock {
                updateToken()
            }
        }
    }

    private suspend fun <T> tokenUpdateAwait(block: suspend () -> T): T {
        // The lock is taken in the caller's coroutine before async starts. The finally block
        // releases it even if the block throws or the caller is cancelled.
        mutex.lock()
        return try {
            // Runs block in a new coroutine of this scope instead of the caller's context.
            async { block() }.await()
        } finally {
            mutex.unlock()
        }
    }

    /**
     * NonCancellable lets the provider call, validation, storage writes and state update finish
     * even if collectLatest cancels the collecting coroutine partway through.
     */
    private suspend fun updateToken() = withContext(NonCancellable) {
        authAnalyticsReporter?.reportVerifyStarted() ?: warn("[Auth] no analytics reporter set")
        // Reuse the cached provider result if its token could not be validated earlier
        val providerResult = cachedProviderResult ?: run {
            debug("Fetching new token from provider")
            tokenProvider.provideTokens().also {
                debug("Token provider result $it")
            }
        }
        // The cache is cleared before the result is used, so a cached result is reused at most
        // once unless the failure branch below stores it again.
        cachedProviderResult = null
        tokenState.run {
            // Currently only data we need is access token, so just skip if token is null or blank
            val token = (providerResult as? ConnectionTokenProviderResult.Success)?.token?.accessToken?.takeIf { it.isNotBlank() }

            // A provider failure or an access token such as "  " both lead here, which sets
            // UpdateFailed and schedules a retry in ten seconds.
            if (token == null) {
                warn("Cannot fetch token from provider")
                authAnalyticsReporter?.reportVerifySuccessTokenInvalid("NoToken") ?: warn("[Auth] no analytics reporter set")
                value = UpdateFailed()
                return@withContext
            }

            debug("Validating token")
            val result = tokenValidator.validate(token)
            debug("Token validation result: $result")

            if (result !is Success) {
                if (result is ValidateResult.Failure.InvalidatedByRemote) {
                    // Token was rejected by remote, so the provider result is not kept.
                    authAnalyticsReporter?.reportVerifySuccessTokenInvalid(result.toValidationFailReason()) ?: warn("[Auth] no analytics reporter set")
                    value = UpdateFailed()
                    return@withContext
                }
                // For any other validation failure, the same provider result is kept so the next
                // attempt can validate it again without calling the provider.
                authAnalyticsReporter?.reportVerifySuccessTokenInvalid(result.toValidationFailReason()) ?: warn("[Auth] no analytics reporter set")
                // Preserve previous result and update state to update failed
                cachedProviderResult = providerResult
                value = UpdateFailed()
                return@withContext
            }
            // Update token validation finished
            authAnalyticsReporter?.reportVerifySuccess() ?: warn("[Auth] no analytics reporter set")
            // Keep track of account id to notify about account switches.
            val previousUserId = secureStorage.get(STORE_USER_ID_KEY)

            val newUserId = result.accountId
            // When storage holds no id, as on first use or after logout, the id is only stored and
            // no switch event is sent.
            if (previousUserId != null && previousUserId != newUserId) {
                warn("Merchant id has changed from $previousUserId to $newUserId")
                accountSwitchEvents.send(Unit)
            }
            secureStorage.save(STORE_USER_ID_KEY, newUserId)

            value = Valid(token)
        }
    }

    private suspend fun waitIfTokenUpdateOngoing() {
        // NoToken means an update is pending. An UpdateFailed state also ends the wait, so the
        // token read afterwards can be null.
        tokenState.filter {
            when (it) {
                is Valid, is UpdateFailed -> true
                is NoToken -> false
            }
        }.first()
    }

    /**
     * Waiting happens outside the lock. The token is then read under the lock, so a concurrent
     * invalidate or logout cannot change it during the request.
     */
    override suspend fun fetchAccount(): RequestResult<AccountResponse> {
        waitIfTokenUpdateOngoing()
        return tokenUpdateAwait {
            tokenValidator.fetchAccount(tokenState.value.tokenOrNull)
        }
    }

    override suspend fun fetchServiceUrl(service: String): String =
        serviceUrlRepository.fetchUrl(fetchToken(), service)

    override suspend fun fetchToken(): String? {
        waitIfTokenUpdateOngoing()
        return tokenState.value.tokenOrNull
    }

    /**
     * Only the current token can be invalidated: a stale or mismatched value is ignored. A match
     * sets NoToken, which makes the retry collector fetch a new token.
     */
    override suspend fun invalidateToken(invalidToken: String) {
        tokenUpdateAwait {
            // Next time fetchToken is called it must be fetched again.
            tokenState.value.apply {
                when {
                    tokenOrNull != invalidToken -> {
                        debug("Token is already invalidated.. Ignoring")
                        return@tokenUpdateAwait
                    }
                    else -> {
                        tokenState.value = NoToken()
                    }
                }
            }
            debug("Token has invalidated")
        }
    }

    /**
     * Removing the stored account id means the next successful login does not send a switch event.
     */
    override suspend fun logout() {
        tokenUpdateAwait {
            debug("Logout called")
            tokenValidator.logout()
            secureStorage.remove(STORE_USER_ID_KEY)

            tokenState.value = NoToken()
            cachedProviderResult = null
            debug("Logged out")
        }
    }

    /**
     * Until a reporter is set, each reporting point logs a warning instead.
     */
    override fun setAnalyticsReporter(reporter: AuthAnalyticsReporter) {
        this.authAnalyticsReporter = reporter
    }

    /**
     * Only the retry collector moves the state out of NoToken. Without this call, fetchToken,
     * fetchAccount and fetchServiceUrl wait indefinitely.
     */
    override fun start() {
        retryUntilValidToken()
    }
}
