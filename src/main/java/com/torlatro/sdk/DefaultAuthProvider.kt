package com.torlatro.sdk

import com.torlatro.sdk.core.auth.AuthProvider
import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

/**
 * Default token provider; token requests are expected to go through the TorlatroAuth wrapper instead.
 */
class DefaultAuthProvider(
    internal val authProvider: AuthProvider? = null
) : TokenProviderSuspending {

    /**
     * Always throws AssertionError, because tokens are expected to come through the TorlatroAuth
     * wrapper.
     */
    override suspend fun provideTokens(scopes: Array<String>): OAuthTokens =
        throw AssertionError("Unreachable state, should call TorlatroAuth wrapper")
}
