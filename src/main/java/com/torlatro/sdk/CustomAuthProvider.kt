package com.torlatro.sdk

import com.torlatro.sdk.core.auth.OAuthTokens
import com.torlatro.sdk.core.auth.TokenProviderSuspending

/**
 * Token provider that always returns empty tokens.
 */
object CustomAuthProvider : TokenProviderSuspending {
    /**
     * Returns null tokens and 0L, whatever scopes are requested.
     */
    override suspend fun provideTokens(scopes: Array<String>): OAuthTokens =
        OAuthTokens(null, null, 0L)
}
