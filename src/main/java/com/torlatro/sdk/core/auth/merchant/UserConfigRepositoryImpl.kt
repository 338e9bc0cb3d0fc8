/*
 * Keeps state in step with the account's token: each new non-null token starts a loop that
 * combines account, experiments and card reader results into one config. collectLatest cancels a
 * loop still retrying when the token changes, so only the newest token's config is stored. A null
 * token leaves state untouched; logout evicts the HTTP cache and empties state.
 */
package com.torlatro.sdk.core.auth.merchant

import com.torlatro.sdk.core.auth.merchant.account.AccountRepository
import com.torlatro.sdk.core.auth.merchant.response.CardReaderResponse
import com.torlatro.sdk.core.auth.merchant.response.ExperimentsResponse
import com.torlatro.sdk.core.auth.merchant.response.SimplifiedUserConfigResponse
import com.torlatro.sdk.core.auth.merchant.response.toSimplifiedUserConfig
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.core.user.userconfig.UserConfig
import com.torlatro.sdk.io.network.http.HttpWrapper
import com.torlatro.sdk.io.network.http.RequestResult
import com.torlatro.sdk.io.network.http.makeSdkSupportServiceRequest
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Fetches the account, its experiments and its card reader settings from the SDK support service
 * whenever the account gets a new valid token, retrying every 10 seconds until all three arrive.
 * A token that is merely invalidated keeps the config; only [logout] clears it.
 */
internal class UserConfigRepositoryImpl(
    scope: CoroutineScope,
    private val accountRepository: AccountRepository,
    private val httpWrapper: HttpWrapper,
) : UserConfigRepository, Loggable {

    override val logTag = "UserConfigRepository"

    override val state = MutableStateFlow<UserConfig?>(null)

    init {
        scope.launch {
            // The same token seen twice in a row starts no second fetch; e.g. tokens A, A, B start
            // two loops, and A's loop is cancelled if still running when B arrives.
            accountRepository.tokenState.map { it.tokenOrNull }.distinctUntilChanged().collectLatest { token ->
                if (token == null) return@collectLatest
                while (true) {
                    val config = fetch()
                    if (config != null) {
                        state.value = config
                        return@collectLatest
                    }
                    // Retries every 10 seconds for as long as the token stands; only a new token
                    // or the scope ending stops the loop.
                    delay(10.seconds)
                }
            }
        }
    }

    private suspend fun fetch(): UserConfig? {
        debug("Fetching user config")
        val account = accountRepository.fetchAccount()
        // Both support requests accept a stale cached answer when the request fails, so only a
        // failure with no cached entry holds the config back.
        val experiments = httpWrapper.makeSdkSupportServiceRequest<ExperimentsResponse>(PATH_EXPERIMENTS, allowStaleCacheOnFailure = true)
        val cardReader = httpWrapper.makeSdkSupportServiceRequest<CardReaderResponse>(PATH_CARD_READER, allowStaleCacheOnFailure = true)
        // All three must succeed; one failure discards the other two results, and the next try
        // requests all three again.
        if (account !is RequestResult.Success || experiments !is RequestResult.Success || cardReader !is RequestResult.Success) {
            warn("Cannot fetch user config: $account, $experiments, $cardReader")
            return null
        }
        return SimplifiedUserConfigResponse(account.value, experiments.value, cardReader.value).toSimplifiedUserConfig()
    }

    override suspend fun logout() {
        // Evicting the cache keeps earlier experiment and card reader answers from being served as
        // stale fallbacks later.
        httpWrapper.evictCache()
        state.value = null
        debug("User config cleared")
    }

    private companion object {
        const val PATH_EXPERIMENTS = "experiments"
        const val PATH_CARD_READER = "card_reader"
    }
}
