/*
 * Declares the account contract: an observable token state, a channel that signals account
 * switches, suspending fetches for the account, token and service URLs, token invalidation,
 * logout, start, and an analytics reporter hook.
 */
package com.torlatro.sdk.core.auth.merchant.account

import com.torlatro.sdk.core.auth.AuthAnalyticsReporter
import com.torlatro.sdk.core.auth.merchant.response.AccountResponse
import com.torlatro.sdk.io.network.http.RequestResult
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.StateFlow

interface AccountRepository {
    val tokenState: StateFlow<TokenState>
    val accountSwitchEvents: Channel<Unit>

    suspend fun fetchAccount(): RequestResult<AccountResponse>
    suspend fun fetchToken(): String?
    suspend fun fetchServiceUrl(service: String): String
    suspend fun invalidateToken(invalidToken: String)
    suspend fun logout()
    fun start()

    fun setAnalyticsReporter(reporter: AuthAnalyticsReporter)
}
