package com.torlatro.sdk.core.auth

/**
 * Marker for the ways a host app can hand the SDK its tokens.
 */
interface TokenProvider

/**
 * Supplies tokens for the requested OAuth scopes.
 */
interface TokenProviderSuspending : TokenProvider {
    suspend fun provideTokens(scopes: Array<String>): OAuthTokens
}

/**
 * Tokens issued for acceptance testing; the access token expires after [expiresInSeconds].
 */
data class PayPalUatOAuthTokens(
    val accessToken: String?,
    val expiresInSeconds: Long,
)
