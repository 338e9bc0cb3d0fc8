package com.torlatro.sdk.interceptors.auth

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.auth.AuthModule
import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.merchant.MerchantConfig
import com.torlatro.sdk.core.auth.merchant.account.AccountRepository

/**
 * Where the requests of each auth mode get their token from, and how a token the backend rejected
 * is renewed.
 */
internal sealed class AuthInterceptorFactory {

    /**
     * The current token, or null when nobody is signed in.
     */
    abstract suspend fun token(): String?

    /**
     * A token to use instead of [rejected], or null when there is none.
     */
    abstract suspend fun renew(rejected: String): String?

    /**
     * Browser sign-in: tokens come from TorlatroAuth, and only while a merchant is signed in.
     */
    class DefaultProvider(
        private val authProvider: AuthProvider,
        private val merchantConfig: MerchantConfig,
    ) : AuthInterceptorFactory() {
        override suspend fun token(): String? =
            if (merchantConfig.isLoggedIn()) authProvider.getAccessTokenOrNull(Scope.Payment, false) else null

        override suspend fun renew(rejected: String): String? =
            authProvider.refreshAccessToken()?.takeIf { it != rejected }
    }

    /**
     * Host-app tokens: a connection token through the account repository, else the auth module's.
     */
    class CustomProvider(
        private val authTokenProvider: AccountRepository?,
        private val authModule: AuthModule?,
    ) : AuthInterceptorFactory() {
        override suspend fun token(): String? =
            authTokenProvider?.fetchToken() ?: authModule?.getAccessToken(Scope.Payment, false)?.accessToken

        override suspend fun renew(rejected: String): String? {
            if (authTokenProvider != null) {
                authTokenProvider.invalidateToken(rejected)
                return authTokenProvider.fetchToken()?.takeIf { it != rejected }
            }
            return authModule?.getAccessToken(Scope.Payment, true)?.accessToken?.takeIf { it != rejected }
        }
    }
}
